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
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import javax.servlet.http.HttpServletRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ResponseBody;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.MongoSyncUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import java.util.Arrays;
import java.util.Collection;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.vos.ResyncParamsVO;
import com.bradevan.safe.vos.SearchVO;
import java.util.UUID;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.google.common.collect.Sets;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.enums.EnumPermission;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.StateCategory;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import java.util.Set;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.utils.IntercommUtils;
import com.bradevan.safe.vos.WebhookResponseVO;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AuditLog;
import java.time.Duration;
import java.time.Instant;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import java.util.stream.Collectors;
import org.json.JSONArray;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.ItemLog;
import javax.servlet.http.HttpServletResponse;
import org.springframework.data.domain.PageRequest;
import com.bradevan.safe.enums.EnumFeatureConfigMeta;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.KendisStats;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.utils.DateUtils;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.SystemUtil;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import com.google.common.collect.Lists;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import java.io.PrintWriter;
import java.io.StringWriter;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiDay;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiSos;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import com.bradevan.safe.persistence.entity.CompanyFeatureMetaConfig;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import com.fasterxml.jackson.core.type.TypeReference;
import com.bradevan.safe.persistence.entity.BoardTeam;
import org.apache.commons.lang3.ArrayUtils;
import com.bradevan.safe.persistence.entity.BoardSprints;
import java.util.Iterator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.utils.SystemVarsUtils;
import org.springframework.web.bind.annotation.RequestParam;
import com.mongodb.BasicDBObject;
import com.mongodb.WriteResult;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import org.springframework.data.domain.Sort;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.FeatureSetupProgress;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.ScoreParam;
import com.bradevan.safe.persistence.entity.UserBoardPreferences;
import com.bradevan.safe.persistence.entity.WsjfFilterCriteria;
import org.springframework.web.bind.annotation.PostMapping;
import com.bradevan.safe.persistence.entity.ResponseSequence;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.UserBoardLocation;
import java.nio.charset.StandardCharsets;
import org.springframework.web.bind.annotation.GetMapping;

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
		return stateSchemeRepository.findByIsDefaultIsTrue();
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
				sessionBoard.setContainers(PropertyValidator.isValid(sBVo.getContainers()) ? containerRepository.save(sBVo.getContainers()) : new ArrayList<>());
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
				HashMap<String, String> paramMap = gson.fromJson(webhook, T.getType());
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

    @RequestMapping("/remove-bulk")
    @ResponseBody
    public ResponseEntity<Object> removeItem(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            List<String> ids = (List) request.get("ids");
            List<Item> removed = itemRepository.deleteByIdIn(ids);
            if (PropertyValidator.isValid(removed)) {
                responseJson.put("success", true);
            }
        }
        catch (Exception e) {
            final String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            responseJson.put("kendisError", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/remove/item")
    @ResponseBody
    public ResponseEntity<Object> removeItem(HttpServletRequest servletrequest, @RequestBody Item itemToRemove) {
        List<ItemLink> itemLinks = null;
        User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        String metaMap = itemToRemove.getMetaMap();
        itemToRemove = itemRepository.findById(itemToRemove.getId());
        if (PropertyValidator.isValid(itemToRemove.getType()) && itemToRemove.getType().equals("Feature")) {
            if (PropertyValidator.isValid(itemToRemove.getTeamContainers())) {
                List<String> tcIds = new ArrayList<>();
                for (TeamContainer tc : itemToRemove.getTeamContainers()) {
                    if (tc != null) {
                        tcIds.add(tc.getId());
                    }
                }
                itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds);
                if (PropertyValidator.isValid(itemLinks)) {
                    KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
                    List<Item> itemsNeedToUpdated = itemRepository.findByItemLinksIn(itemLinks);
                    if (PropertyValidator.isValid(itemsNeedToUpdated)) {
                        for (Item item : itemsNeedToUpdated) {
                            item.getItemLinks().removeAll(itemLinks);
                        }
                        itemRepository.save(itemsNeedToUpdated);
                    }
                }
            }
            
            customRepository.updateAlmErrorFlag(itemToRemove.getId(), false);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            customRepository.setBulkArchiveUserStoriesByParent(itemToRemove, true);
        } else {
            itemToRemove = itemRepository.findOne(itemToRemove.getId());
            
            itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(itemToRemove.getId(),
                    itemToRemove.getId());
            if (PropertyValidator.isValid(itemLinks)) {
                List<Item> linkedItems = itemRepository.findByItemLinksIn(itemLinks);
                if (PropertyValidator.isValid(linkedItems)) {
                    for (Item linkedItem : linkedItems) {
                        linkedItem.getItemLinks().removeAll(itemLinks);
                    }
                    itemRepository.save(linkedItems);
                }
            }

            itemToRemove.setErrorInAlmSync(Boolean.FALSE);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            this.item = itemToRemove;
            this.item.setMetaMap(metaMap);
            LOGGER.debug("removeItem " + this.item);
            if (PropertyValidator.isValid(itemToRemove.getJiraId())) {
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        planService.deleteItemLinkInJira(PlanController.this.item, loggedInUser);
                    }
                }).start();
                
            }
        }
        itemToRemove.setMetaMap(metaMap);
        itemToRemove.setArchive(true);
        
        if (PropertyValidator.isValid(itemToRemove.getKendisId())) {
            this.releaseTrainService.unlinkBacklogItemFromPi(itemToRemove, "delete".equals(servletrequest.getParameter("action")));
        }

        itemRepository.save(itemToRemove);
        if (!itemToRemove.getType().equals("Feature") && PropertyValidator.isValid(itemToRemove.getParent().getId())) {
            List<Item> childItems = itemRepository.findByParentId(itemToRemove.getParent().getId());
            Double totalEstimate = 0.0;
            for (Item childItem : childItems) {
                if (childItem.getStoryPoints() != null) {
                    totalEstimate += childItem.getStoryPoints();
                }
            }
            customRepository.updateItemStoryPoints(itemToRemove.getParent().getId(), totalEstimate);
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", true);
        responseJson.put("item", itemToRemove);
        responseJson.put("itemLinks", itemLinks);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(path = "/item-dates")
    @ResponseBody
    public ResponseEntity<Object> applySprintDates(@RequestBody Item sampleIem) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            sampleIem.applySprintDates(sampleIem.getSessionBoards().get(0).getSession(), null, null);
            responseJson.put("item", sampleIem);
    
        } catch (Exception e) {
            LOGGER.error("Inside : count not upadate item --> " + StringUtils.getTraceString(e));
            responseJson.put("kendisError", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @ResponseBody
    private ResponseEntity<Object> saveWithTeamContainer(Item savedCopy, Item oldItem, @PathVariable("optional") Optional<String> optional, HttpServletRequest request) {
        savedCopy.setMetaMap(oldItem.getMetaMap());
        if (PropertyValidator.isValid(oldItem.getRecoveryItemLinkId())) {
            savedCopy.setRecoveryItemLinkId(oldItem.getRecoveryItemLinkId());
        }
        savedCopy.setJiraFieldMap(oldItem.getJiraFieldMap());
        if (PropertyValidator.isValid(oldItem.getTeamContainers())) {
            savedCopy.setTeamContainers(oldItem.getTeamContainers());
            if (PropertyValidator.isValid(savedCopy.getTeamContainers()) && PropertyValidator.isValid(savedCopy.getTeamContainers().get(0).getContainer())) {
                Container container = containerRepository.findOne(savedCopy.getTeamContainers().get(0).getContainer().getId());
                if (PropertyValidator.isValid(container)) {
                    savedCopy.getTeamContainers().get(0).setContainer(container);
                }
            }
        }
        ResponseEntity<Object> responseItem = saveItems(optional, savedCopy, request);
        HashMap<String, Object> response = (HashMap<String, Object>)responseItem.getBody();
        if (response != null) {
            Item item = (Item)response.get("item");
            if (!Boolean.TRUE.equals(item.getLastUpdatedValue("TC_IN_LINKS"))) {
                this.planService.updateTcInLinksOnChangeCell(item);
            }
        }
        return responseItem;
    }

    @RequestMapping(path = { "/update/item", "/update/item/{optional}" })
    @ResponseBody
    public ResponseEntity<Object> saveItemInline(@PathVariable("optional") Optional<String> optional, @RequestBody Item oldItem, HttpServletRequest request) {
        try {
            Item savedCopy = this.itemRepository.findOne(oldItem.getId());
            if (!PropertyValidator.isValid(savedCopy)) {
                return null;
            };
            savedCopy.setMetaMap(oldItem.getMetaMap());
            if (oldItem.getJiraKey() != null) {
                savedCopy.setJiraKey(oldItem.getJiraKey());
            }
            if (oldItem.getKendisKey() != null) {
                savedCopy.setKendisKey(oldItem.getKendisKey());
            }
            if (oldItem.getExternalReferenceURL() != null) {
                savedCopy.setExternalReferenceURL(oldItem.getExternalReferenceURL());
            }
            if (PropertyValidator.isValid(oldItem.getTitle())) {
                savedCopy.setTitle(oldItem.getTitle());
            }

            if (PropertyValidator.isValid(oldItem.getStoryPoints())) {
                savedCopy.setStoryPoints(oldItem.getStoryPoints());
            }
            if (PropertyValidator.isValid(oldItem.getStoryPointsValue())) {
                savedCopy.setStoryPointsValue(oldItem.getStoryPointsValue());
            }

            if (PropertyValidator.isValid(oldItem.getStatus())) {
                savedCopy.setStatus(oldItem.getStatus());
            }

            if (PropertyValidator.isValid(oldItem.getStartDate())) {
                savedCopy.setStartDate(oldItem.getStartDate());
            }

            if (PropertyValidator.isValid(oldItem.getStartDate())) {
                savedCopy.setStartDate(oldItem.getStartDate());
            }
            if (PropertyValidator.isValid(oldItem.getEndDate())) {
                savedCopy.setEndDate(oldItem.getEndDate());
            }

            if (PropertyValidator.isValid(oldItem.getDueDate())) {
                savedCopy.setDueDate(oldItem.getDueDate());
            }

            if (PropertyValidator.isValid(oldItem.getFields())) {
                savedCopy.setFields(oldItem.getFields());
            }

            if (Boolean.TRUE.equals(oldItem.getLastUpdatedValue("noStartEndDate"))) {
                savedCopy.setEndDate(oldItem.getEndDate());
                savedCopy.setStartDate(oldItem.getStartDate());
            }
            if (Boolean.TRUE.equals(oldItem.getLastUpdatedValue("noDueDate"))) {
                savedCopy.setDueDate(oldItem.getDueDate());
            }
            return saveWithTeamContainer(savedCopy, oldItem, optional, request);

        } catch (Exception e) {
            Gson gson = new Gson();
            LOGGER.error("Item json : " + gson.toJson(oldItem));
            LOGGER.error("Inside : count not upadate item --> " + StringUtils.getTraceString(e));

            return null;
        }
    }

    @RequestMapping(path = { "/save/story", "/save/story/{optional}" })
    @ResponseBody
    public ResponseEntity<Object> saveUSerStory(@PathVariable("optional") Optional<String> optional, @RequestBody Item oldItem, HttpServletRequest request) {
        try {

            Item savedCopy = this.itemRepository.findOne(oldItem.getId());

            if (!PropertyValidator.isValid(savedCopy)) {
                return null;
            }

           
            return saveWithTeamContainer(savedCopy, oldItem, optional, request);
            
        } catch (Exception e) {
            Gson gson = new Gson();
            LOGGER.error("Item json : " + gson.toJson(oldItem));
            LOGGER.error("Inside : count not save User Story --> " + StringUtils.getTraceString(e));

            return null;
        }
    }

    @RequestMapping("/save/item")
    @ResponseBody
    public ResponseEntity<Object> saveItems(@PathVariable("optional") Optional<String> optional, @RequestBody Item item1, HttpServletRequest request) {
        List<String> emptyCards;
        AlmAccount almAccount;
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            this.item = item1;
            boolean editMode = false;
            boolean updateInJira = true;
            Status oldStatus = null;
            if (PropertyValidator.isValid(item1.getItemLinks())) {
                List<ItemLink> itemLinks = itemLinkRepository.save(item1.getItemLinks());
                item1.setItemLinks(itemLinks);
            }

            SessionBoard sessionBoard = sessionBoardRepository.findOne(item1.getSessionBoards().get(0).getId());
            if (PropertyValidator.isValid(sessionBoard)) {
                item1.getSessionBoards().set(0, sessionBoard);
            };
            List<TeamContainer> tcOLD = null;
            List<TeamContainer> tcNew = item1.getTeamContainers();
            if ("null".equals(item1.getStoryPointsValue())) {
                item1.setStoryPoints(null);
            }

            if (item1.getId() != null) {
                Item oldItem = this.itemRepository.findOne(item1.getId());
                savedItem = this.itemRepository.findOne(item1.getId());
                oldItem.setTitle(item1.getTitle());
                oldItem.setExternalReferenceURL(item1.getExternalReferenceURL());
                if (oldItem.getKendisId() == null) {
                    oldItem.setJiraKey(item1.getJiraKey());
                    oldItem.setKendisKey(item1.getKendisKey());
                }
                oldItem.setStoryPoints(item1.getStoryPoints());
                oldItem.setDueDate(item1.getDueDate());

                oldItem.setIsEnabler(item1.getIsEnabler());
                oldStatus = oldItem.getStatus();
                oldItem.setStatus(item1.getStatus());

                oldItem.setJiraIssueTypeId(item1.getJiraIssueTypeId());
                oldItem.setJiraProjectKey(item1.getJiraProjectKey());
                oldItem.setMetaMap(item1.getMetaMap());
                oldItem.setIssueType(item1.getIssueType());
                oldItem.setErrorInAlmSync(Boolean.FALSE);
                oldItem.setFlagged(item1.getFlagged());
                oldItem.setStartDate(item1.getStartDate());
                oldItem.setEndDate(item1.getEndDate());
                if (PropertyValidator.isValid(item1.getJiraFieldMap())) {
                    oldItem.setJiraFieldMap(item1.getJiraFieldMap());
                } else {
                    oldItem.setJiraFieldMap(null);
                }

                if (PropertyValidator.isValid(item1.getRecoveryItemLinkId())) {
                    if (!PropertyValidator.isValid(oldItem.getItemLinks())) {
                        oldItem.setItemLinks(new ArrayList<ItemLink>());
                    }
                    oldItem.getItemLinks().add(new ItemLink(item1.getRecoveryItemLinkId()));
                }

                if (PropertyValidator.isValid(item1.getFields())) {
                    oldItem.setFields(item1.getFields());
                }

                item1 = oldItem;
              
                editMode = true;

            
            }

            almAccount = null;
            emptyCards = null;

            if (Item.USER_STORY.equals(item1.getType())) {
                Map<String, Boolean> changed = changeStoryTeamContainer(item1, tcOLD, tcNew, optional);
                if (Boolean.TRUE.equals(changed.get("sprint"))) {
                    Date sDate = item1.getStartDate();
                    Date eDate = item1.getEndDate();
                    if (request.getRequestURL().indexOf("/save/story") > -1) {
                        sDate = null;
                        eDate = null;
                    }
                    item1.applySprintDates(sessionBoard.getSession(), sDate, eDate);
                }

                if ((Boolean.TRUE.equals(changed.get("team")) || (!editMode && PropertyValidator.isValid(item1.getTeam())))
                        && PropertyValidator.isValid(tcNew) && PropertyValidator.isValid(tcNew.get(0))) {
                    List<ItemJiraFieldMap> ssp = this.planService.getSharedSprintValue(sessionBoard, tcNew.get(0));
                    if (PropertyValidator.isValid(ssp)) {
                        if (!PropertyValidator.isValid(item1.getJiraFieldMap())) {
                            item1.setJiraFieldMap(new ArrayList<>());
                        }
                        item1.getJiraFieldMap().addAll(ssp);
                        updateInJira = true;
                    }
                }

                if (editMode) {
                    emptyCards = new ArrayList<String>() {
                        {
                            add(item.getParent().getId());
                        }
                    };
                }
            } else if (item1.getId() != null && "nexus".equals(sessionBoard.getSession().getSessionType())) {
                changeFeatureTeamContainer(item1, tcOLD, tcNew);
            }

            if (!editMode && Boolean.TRUE.equals(sessionBoard.getSession().getAlmEnabled())) {
                
                if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations()) && PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0))) {
                    almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
                } else if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
                    almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
                }

                if (almAccount != null && almAccount.getIsPrivate()) {
                    item1.setFetchedBy(JiraUtils.getProfileAlmUser(almAccount));
                }
            }

            if (PropertyValidator.isValid(item1.getParent()) && PropertyValidator.isValid(item1.getParent().getId())) {
                List<Item> childItems = itemRepository.findByParentId(item1.getParent().getId());
                Double totalEstimate = 0.0;
                for (Item childItem : childItems) {
                    if (childItem.getStoryPoints() != null) {
                        totalEstimate += childItem.getStoryPoints();
                    }
                }
                customRepository.updateItemStoryPoints(item1.getParent().getId(), totalEstimate);
            }

            item = this.itemRepository.save(item1);

            if (!PropertyValidator.isValid(almAccount)) {
                if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations()) && PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0))) {
                    almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
                } else if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
                    almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
                }
            }
            if (oldStatus != null) {
                if (!PropertyValidator.isValid(item1.getStatus().getCategory())) {
                    Status newStatus = this.statusRepository.findOne(item1.getStatus().getId());
                    item1.setStatus(newStatus);
                }

                this.planService.updateItemLinksStatusBasedOnItemStatus(item1, oldStatus, sessionBoard, UserContextUtil.getUserContext().getCurrentCompanyId());


            }
            if (Boolean.TRUE.equals(sessionBoard.getSession().getAlmEnabled())) {

                
                if (PropertyValidator.isValid(item1.getJiraProjectKey())) {
                    if (!PropertyValidator.isValid(item1.getJiraId()) || item1.isDeletedInJira()) {
                        editMode = false;
                    }

                   

                     String param = request.getParameter("updateInJira");
                    if (PropertyValidator.isValid(param) && !"true".equals(param)) {
                        updateInJira = false;
                    }
                    if (updateInJira) {
                        this.saveItemInJira(sessionBoard, editMode, optional);
                    }
                } else if (PropertyValidator.isValid(item1.getTfsProject())) {
                    this.tfSservice.sendItemToTFS(item, item1, sessionBoard, editMode);
                }
            }
            if (PropertyValidator.isValid(item1.getParent())) {
                responseJson.put("parentItem", item1.getParent());
            }
            if (PropertyValidator.isValid(emptyCards)) {
                this.customRepositoryImpl.removeEmptyCards(emptyCards, true);
            }
            responseJson.put("item", item1);

            this.userService.setOnboardingMeta("Get_Features_from_Jira", true);

        } catch (Exception e) {
            final String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            LOGGER.error("/save/item");
            Gson gson = new Gson();
            LOGGER.error("Item1 : " + gson.toJson(item1));
            responseJson.put("kendisError", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

	/**
	 * Changes Story Team Container
	 * 
	 * @param currentItem
	 * @param tcOLD
	 * @param tcNEW
	 * @param optional
	 * @return flags telling whether the sprint and the team changed
	 */
	private Map<String, Boolean> changeStoryTeamContainer(Item currentItem, List<TeamContainer> tcOLD, List<TeamContainer> tcNEW,
			Optional<String> optional) {

		Map<String, Boolean> changed = new HashMap<>();

		// Assume both changed until shown otherwise
		changed.put("sprint", true);
		changed.put("team", true);

		boolean isNoTeam = false;

		if (PropertyValidator.isValid(tcNEW)) {

			// Reload the parent
			Item parent = itemRepository.findById(currentItem.getParent().getId());

			// Assign Team and Container to item if item contains valid
			// TeamContainers
			if (PropertyValidator.isValid(currentItem.getTeamContainers()) && PropertyValidator.isValid(currentItem.getTeamContainers().get(0))) {
				currentItem.setContainer(currentItem.getTeamContainers().get(0).getContainer());
				currentItem.setTeam(currentItem.getTeamContainers().get(0).getTeam());
			}

			currentItem.setParent(parent);
			tcOLD = parent.getTeamContainers();

			if (PropertyValidator.isValid(tcNEW)) {

				Team team = tcNEW.get(0).getTeam();
				Container container = tcNEW.get(0).getContainer();

				if (container.equals(currentItem.getContainer())) {
					changed.put("sprint", false);
				}

				if (team.equals(currentItem.getTeam())) {
					changed.put("team", false);
				}

				if (PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {

					int found = -1;

					if (team.getId().equals("-1")) {
						isNoTeam = true;
					} else {
						boolean addNewTc = false;
						if (PropertyValidator.isValid(tcOLD)) {
							for (int i = 0; i < tcOLD.size(); i++) {
								if (team.getId().equals(tcOLD.get(i).getTeam().getId()) && container.getId().equals(tcOLD.get(i).getContainer().getId())) {
									found = i;
									break;
								}
							}

							currentItem.setTeamContainers(new ArrayList<TeamContainer>());
							if (found > -1) {
								currentItem.getTeamContainers().add(tcOLD.get(found));
							} else {
								addNewTc = true;
							}
						} else {
							addNewTc = true;
							currentItem.setTeamContainers(new ArrayList<TeamContainer>());
						}

						// Create a new team container and attach it to the
						// parent and the item
						if (addNewTc) {

							TeamContainer teamContainer = new TeamContainer();
							teamContainer.setContainer(container);
							teamContainer.setTeam(team);

							if (optional.isPresent() && PropertyValidator.isValid(optional.get()) && "tcsequence".equals(optional.get())) {
								teamContainer.setSequence(tcNEW.get(0).getSequence());
							}

							teamContainer.setIsActive(true);

							teamContainer = teamContainerRepository.save(teamContainer);

							if (tcOLD == null) {
								tcOLD = new ArrayList<TeamContainer>();
							}

							tcOLD.add(teamContainer);
							currentItem.getParent().setTeamContainers(tcOLD);
							itemRepository.save(parent);

							currentItem.getTeamContainers().add(teamContainer);

						} else {

							if (optional.isPresent() && PropertyValidator.isValid(optional.get()) && found > -1 && "tcsequence".equals(optional.get())) {

								TeamContainer teamContainer = teamContainerRepository.findOne(tcOLD.get(found).getId());
								teamContainer.setSequence(tcNEW.get(0).getSequence());
								teamContainer = teamContainerRepository.save(teamContainer);

							}
						}

					}
				} else {
					isNoTeam = true;
				}
			}
		} else {
			isNoTeam = true;
		}

		if (isNoTeam) {
			currentItem.setTeamContainers(null);
		}

		// Update team containers in links
		planService.updateTcInLinksOnChangeCell(currentItem);
		currentItem.putLastUpdatedValue("TC_IN_LINKS", true);

		return changed;
	}

	/**
	 * Changes Feature Team Container
	 * 
	 * @param currentItem
	 * @param oldTeamContainers
	 * @param tcNEW
	 */
	private void changeFeatureTeamContainer(Item currentItem, List<TeamContainer> oldTeamContainers, List<TeamContainer> tcNEW) {

		boolean isNoTeam = false;

		if (PropertyValidator.isValid(tcNEW)) {

			Team team = tcNEW.get(0).getTeam();
			Container container = tcNEW.get(0).getContainer();

			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
				if (team.getId().equals("-1")) {
					isNoTeam = true;
				} else {

					currentItem.setTeamContainers(new ArrayList<TeamContainer>());

					TeamContainer teamContainer = new TeamContainer();
					teamContainer.setContainer(container);
					teamContainer.setTeam(team);
					teamContainer.setIsActive(true);

					teamContainer = teamContainerRepository.save(teamContainer);
					currentItem.getTeamContainers().add(teamContainer);
				}
			} else {
				isNoTeam = true;
			}
		} else {
			isNoTeam = true;
		}

		if (isNoTeam) {
			currentItem.setTeamContainers(null);
		}

	}

	/**
	 * Updates and saves item attributes in jira if some attributes has been
	 * modified in plan.
	 * 
	 * @param sessionBoard
	 * @param editMode
	 * @param optional
	 */
	private void saveItemInJira(SessionBoard sessionBoard, boolean editMode, @PathVariable("optional") Optional<String> optional) {
		// Call saveItemInJira method from planService
		planService.saveItemInJira(savedItem, item, sessionBoard, editMode, optional, item.getJiraFieldMap());
	}

	/**
	 * Saves Item score in TFS
	 * 
	 * @param board
	 * @param item
	 */
	private void saveItemScoreInTfs(SessionBoard board, Item item) {

		try {
			AlmAccount almAccount = board.getSession().getTfsAlmConfigurations().getAlmAccount();

			HashMap<String, Object> fields = new HashMap<>(scoreCardService.getScoreCardOnlyItemTfsFieldMap(board.getSession().getScoreCard().getMappings(), item));

			new Thread(() -> tfsUtils.updateItemInTFS(item.getTfsId(), fields, almAccount)).start();

		} catch (Exception ex) {

			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * @param sessionBoard
	 * @param editMode
	 * @param item
	 */
	private void saveItemScoreInJira(SessionBoard sessionBoard, boolean editMode, Item item) {

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		if (PropertyValidator.isValid(sessionBoard.getSession().getWsjfEnabled()) && Item.FEATURE.equals(item.getType()) && editMode) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						planService.editFeatureScoreInJira(item, sessionBoard, true, loggedInUser);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}

				}

			}).start();
		}

	}

	@RequestMapping("/sendmail")
	public void sendMail() {

		Map<String, Object> kv = new HashMap<>();
		kv.put("var1", "its variable1 input");
		kv.put("var2", "its variable1 input");

		mailSender.sendMail("recipient@mail.example", "string t", "template2", kv, true);
	}

	public void sampleTest() {
		almSyncService.generarteSampleBoards();
	}

	/**
	 * Reset the Calculated Score
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/reset/score", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resetWsjfScore(@RequestBody Map<String, Object> request) {

		String itemID = (String) request.get("featureId");

		String syncId = (String) request.get("syncId");

		Item savedItem = itemRepository.findById(itemID);

		if (PropertyValidator.isValid(savedItem) && PropertyValidator.isValid(savedItem.getScoreParams())) {
			Map<String, Object> params = savedItem.getScoreParams();

			for (Map.Entry<String, Object> entry : params.entrySet()) {
				entry.setValue("");
			}

			savedItem.setScoreParams(params);

			savedItem.setScore(null);

			// Persist the item
			itemRepository.save(savedItem);
		}

		if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
			HashMap<String, Object> pushJson = new HashMap<>();

			// calculated score for that item
			pushJson.put("item", "{\"id\":\"" + savedItem.getId() + "\",\"score\":\"" + savedItem.getScore() + "\"}");
			pushJson.put("metaMap",
					"{\"event\":\"ScoreChange\",\"syncId\": \"" + syncId + "\",\"boardId\": \"" + savedItem.getSessionBoards().get(0).getId() + "\"}");
			pushJson.put("type", savedItem.getType());
			pushJson.put("scoreParams", savedItem.getScoreParams());

			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}

		// Construct response map
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("scoreParams", savedItem.getScoreParams());
		responseJson.put("score", savedItem.getScore());

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Save Score Parameters
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/save/score", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveScore(@RequestBody String data) throws Exception {
		Gson gson = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestMap = gson.fromJson(data, T.getType());

		String itemID = (String) requestMap.get("itemID");
		Double score = (Double) requestMap.get("score");
		String syncId = (String) requestMap.get("syncId");
		String boardType = (String) requestMap.get("boardType");

		String scoreCardId = null;
		Boolean wsjfWithMappingEnabled = null;
		ScoreCard scoreCard = null;

		if (requestMap.containsKey("scoreCardId")) {
			scoreCardId = (String) requestMap.get("scoreCardId");
			scoreCard = scoreCardService.findById(scoreCardId);
		}

		if (requestMap.containsKey("wsjfWithMappingEnabled")) {
			wsjfWithMappingEnabled = (Boolean) requestMap.get("wsjfWithMappingEnabled");
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) requestMap.get("scoreParams");

		// get row item
		Item savedItem = itemRepository.findById(itemID);
		// Update score params
		savedItem.setScoreParams(params);

		// Update the score of the item
		savedItem.setScore(score);

		// Persist the item
		itemRepository.save(savedItem);

		// Update the Score of the Item in Jira or TFS Board
		if (wsjfWithMappingEnabled != null && scoreCard != null && wsjfWithMappingEnabled) {

			// Jira Board
			if (boardType != null && boardType.equals("jira")) {
				scoreCardService.saveMappedFieldsToCustomFieldsLocally(savedItem, scoreCard, true);

				if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
					saveItemScoreInJira(savedItem.getSessionBoards().get(0), true, savedItem);
				}

			} // TFS Board
			else {
				scoreCardService.saveMappedFieldsToCustomFieldsLocally(savedItem, scoreCard, false);

				if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
					saveItemScoreInTfs(savedItem.getSessionBoards().get(0), savedItem);
				}
			}

		}

		// Construct response map
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("scoreParams", savedItem.getScoreParams());
		responseJson.put("score", score);

		// Push the score change
		if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
			HashMap<String, Object> pushJson = new HashMap<>();

			// calculated score for that item
			pushJson.put("item", "{\"id\":\"" + savedItem.getId() + "\",\"score\":\"" + savedItem.getScore() + "\"}");
			pushJson.put("metaMap",
					"{\"event\":\"ScoreChange\",\"syncId\": \"" + syncId + "\",\"boardId\": \"" + savedItem.getSessionBoards().get(0).getId() + "\"}");
			pushJson.put("type", savedItem.getType());
			pushJson.put("scoreParams", savedItem.getScoreParams());

			ObjectMapper mapper = new ObjectMapper();
			try {
				PushSender.sendMsg(mapper.writeValueAsString(pushJson));
			} catch (JsonProcessingException e) {
				LOGGER.debug(e.getMessage());
			}
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Update Jira Items Score.
	 * 
	 * @param data
	 * @return
	 */
	@RequestMapping(value = "/updateJiraItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateScore(@RequestBody String data) {
		Gson gson = new Gson();
		TypeToken<List<HashMap<String, Object>>> T = new TypeToken<List<HashMap<String, Object>>>() {
		};
		List<HashMap<String, Object>> itemScores = gson.fromJson(data, T.getType());

		ArrayList<String> idsList = new ArrayList<>();
		HashMap<String, Object> itemsMapByScore = new HashMap<>();
		for (int i = 0; i < itemScores.size(); i++) {
			String id = (String) itemScores.get(i).get("itemID");
			Double score = (Double) itemScores.get(i).get("score");
			idsList.add(id);
			itemsMapByScore.put(id, score);

		}

		// find items by jira id
		ArrayList<Item> savedItems = itemRepository.findByJiraIdIn(idsList);
		savedItems.forEach(item -> {
			item.setAlmScoreField((Double) itemsMapByScore.get(item.getJiraId()));
		});

		itemRepository.save(savedItems);

		// Construct response map
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("items", itemsMapByScore);

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Save item sequence and meta map.
	 * 
	 * @param item
	 * @return ResponseEntity
	 */
	@RequestMapping("/save/sequence")
	@ResponseBody
	public ResponseEntity<Object> saveSeqeunce(@RequestBody Item item) {

		Item savedItem = itemRepository.findOne(item.getId());
		savedItem.setSequence(item.getSequence());
		savedItem.setMetaMap(item.getMetaMap());

		itemRepository.save(savedItem);

		// Setup response data
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("id", savedItem.getId());
		responseJson.put("sequence", savedItem.getSequence());
		responseJson.put("backlogSequence", savedItem.getBacklogSequence());
		responseJson.put("success", true);

		// Send response
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Get all stories by feature id
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping("/getFeatureStories/{id}")
	@ResponseBody
	public ResponseEntity<?> findStoriesByParentId(@PathVariable("id") String id) {
		List<Item> stories = itemRepository.findStoriesByParentId(id);
		return ResponseEntity.ok(stories);
	}

	/**
	 * Obtaining and filling item's Jira project references
	 * 
	 * @param almAccountId
	 * @param projectKey
	 * @param response
	 */
	private void fetchItemJiraProject(String almAccountId, String projectKey, HashMap<String, Object> response) {

		JiraProjectIssueTypes jpType = null;

		if (PropertyValidator.isValid(projectKey)) {
			jpType = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKey(almAccountId, projectKey);

			if (jpType != null) {
				jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
			}
		}

		response.put("jiraProject", jpType);
	}

	// find all details of an item by its id
	@RequestMapping(value = "/getItemById/{id}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<?> findItemByItemId(@PathVariable("id") String id,
			@org.springframework.web.bind.annotation.RequestBody String requestBody) {

		HashMap<String, Object> response = new HashMap<>();

		List<HashMap<String, Object>> dependencyValues = new ArrayList<HashMap<String, Object>>();
		List<Item> children = null;
		List<Item> childrenOfChildren = null;

		Map<String, Double> points = new HashMap<>();

		Item item = itemRepository.findById(id);

		Gson gson;
		String solutionBoardId = null;

		try {

			gson = new Gson();

			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};

			HashMap<String, Object> requestMap = gson.fromJson(requestBody, T.getType());
			String sessionJSON = (String) requestMap.get("session");
			solutionBoardId = (String) requestMap.get("solutionBoardId");

			Session session = gson.fromJson(sessionJSON, Session.class);
			String almAccountId = null;

			if (PropertyValidator.isValid(session.getAlmConfigurations())
					&& PropertyValidator.isValid(session.getAlmConfigurations().get(0))
					&& PropertyValidator.isValid(item.getJiraId())) {

				Collection<ItemJiraFieldMap> configFields = new ArrayList<ItemJiraFieldMap>();
				almAccountId = session.getAlmConfigurations().get(0).getAlmAccount().getId();

				JiraField sprint = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId(
						"com.pyxis.greenhopper.jira:gh-sprint", almAccountId);

				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.reporter.name(), null, "JSONObject"));
				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.assignee.name(), null, "JSONObject"));
				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.updated.name(), null, "string"));
				configFields.add(new ItemJiraFieldMap(JiraField.FIXED.created.name(), null, "string"));

				if (PropertyValidator.isValid(sprint)) {

					configFields.add(new ItemJiraFieldMap(sprint.getJiraId(), null, "JSONArray"));
				}

				if (PropertyValidator.isValid(session.getJiraFlaggedField())) {

					configFields.add(session.getJiraFlaggedField());
				}

				fetchItemJiraProject(almAccountId, item.getJiraProjectKey(), response);

				if (PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())
						|| PropertyValidator.isValid(session.getAdditionalFieldsValuesUserStory())) {

					Collection<ItemJiraFieldMap> tmp = null;
					if (Item.Type.Feature.name().equals(item.getType())) {
						tmp = session.getAdditionalFieldsValuesFeature();
					}

					if (Item.Type.UserStory.name().equals(item.getType())) {
						tmp = session.getAdditionalFieldsValuesUserStory();
					}

					if (PropertyValidator.isValid(tmp)) {

						for (ItemJiraFieldMap field : tmp) {

							field.setClientTimeZone(session.getClientTimeZone());
							configFields.add(field);
						}
					}
				}

				item.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
			}

			if (PropertyValidator.isValid(session.getTfsAlmConfigurations())
					&& PropertyValidator.isValid(session.getTfsAlmConfigurations().getAlmAccount())
					&& PropertyValidator.isValid(item.getTfsId())) {

				almAccountId = session.getTfsAlmConfigurations().getAlmAccount().getId();
			}

			Map<String, Item> itemMap = new HashMap<>();

			putSessionBoardItemLinks(item, itemMap, dependencyValues);

			ArrayList<String> keys = new ArrayList<String>();
			boolean isJira = false;
			if (PropertyValidator.isValid(item.getJiraKey())) {
				isJira = true;
				keys.add(item.getJiraKey());
			} else if (PropertyValidator.isValid(item.getTfsId())) {
				keys.add(item.getTfsId());
			}

			if (!PropertyValidator.isValid(item.getJiraId()) && !PropertyValidator.isValid(item.getTfsId()) &&
					PropertyValidator.isValid(session.getKendisOnlyLayout())) {
				response.put("kendisFields", customFieldService.getKendisCustomFieldsFromLayout(EnumKendis.KENDIS_ONLY_CARD.getCode(), session.getKendisOnlyLayout()));
			}
			
			if (PropertyValidator.isValid(item.getSolutionBoard())) {

				List<Session> sessions = sessionRepository.findByIdIn((List) item.getSolutionBoard().getPiSessions());

				item.getSolutionBoard().setPiSessionBoards(new ArrayList<SessionBoard>());

				for (Session s : sessions) {

					item.getSolutionBoard().getPiSessionBoards().add(new SessionBoard(s.getActiveSessionBoard()));
				}

				if (Item.Type.Epic.name().equals(item.getType())) {

					children = solutionService.fetchChild(keys, item.getSolutionBoard(), true);

					childrenOfChildren = itemRepository.findStoriesByParentIn(children);

					if (PropertyValidator.isValid(childrenOfChildren)) {

						for (Item c : childrenOfChildren) {

							if (c.getParent() != null && c.getParent().getId() != null && c.getStoryPoints() != null) {

								if (points.get(c.getParent().getId()) == null) {
									points.put(c.getParent().getId(), 0d);
								}

								points.put(c.getParent().getId(), c.getStoryPoints() + points.get(c.getParent().getId()));
							}
						}
					}
				}
			}

			String parentEpicSolutionBoardId = solutionBoardId;
			if (PropertyValidator.isValid(parentEpicSolutionBoardId)) {
				List<EpicFeature> epicFeatures = epicFeaturesRepository
						.findByFeatureKeyInAndSolutionBoardIdOrderByCreatedOnDescUpdatedOnDesc(keys,
								parentEpicSolutionBoardId);
				if (PropertyValidator.isValid(epicFeatures)) {

					keys = new ArrayList<String>();
					keys.add(epicFeatures.get(0).getEpicKey());

					List<Item> parent = null;

					if (isJira) {
						parent = itemRepository.findByJiraKeyInAndSolutionBoard(keys,
								new SolutionBoard(parentEpicSolutionBoardId));
					} else {

						parent = itemRepository.findByTfsIdInAndSolutionBoard(keys,
								new SolutionBoard(parentEpicSolutionBoardId));
					}

					if (PropertyValidator.isValid(parent)) {

						item.setParent(parent.get(0));
					}
				}
				putSolutionBoardItemLinks(item, itemMap, dependencyValues, children, points);
			}

			if (Item.Type.Feature.name().equals(item.getType())) {
				children = itemRepository.findStoriesByParentId(id);
			}

			if (PropertyValidator.isValid(solutionBoardId) && PropertyValidator.isValid(almAccountId)) {

				AlmAccount almAccount = almAccountRepository.findById(almAccountId);

				// fetching all possible link types of the ALM so that the user can choose while
				// adding a link
				if (item.getJiraId() != null) {
					response.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
				} else if (item.getTfsId() != null) {
					response.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(almAccount));
				}
			}

			List<String> restrictions = KendisUtils.getRestrictions(workSpaceRepository, accessRoleRepository,
					session != null && session.getWorkSpace() != null ? session.getWorkSpace().getId() : null);

			if (Item.Type.Feature.name().equals(item.getType())) {
				response.put("editable", KendisUtils.isActionAllowed("edit-item", restrictions));
			} else {
				response.put("editable", KendisUtils.isActionAllowed("edit-subitem", restrictions));
			}

		} catch (Exception e) {

			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			response.put("kendisError", err);
		}

		response.put("item", item);
		response.put("dependencies", dependencyValues);
		response.put("children", children);
		response.put("solutionBoardId", solutionBoardId);

		return new ResponseEntity<HashMap<String, Object>>(response, HttpStatus.OK);
	}

	// find the dependencies of an item by its id
		@RequestMapping("/getItems/{id}/{isTFS}")
		public @ResponseBody ResponseEntity<?> getItemBySourceAndTargetId123(@PathVariable("id") String id,
				@PathVariable("isTFS") boolean isTFS) {

			List<HashMap<String, Object>> dependencyValues = new ArrayList<HashMap<String, Object>>();
			Item item = itemRepository.findById(id);

			if (PropertyValidator.isValid(item)) {

				Map<String, Item> itemMap = new HashMap<>();

				putSessionBoardItemLinks(item, itemMap, dependencyValues);

				putSolutionBoardItemLinks(item, itemMap, dependencyValues, null, new HashMap<>());

			}

			return ResponseEntity.ok(dependencyValues);
		}

		// find the links that target the given team containers and stories
		@RequestMapping("/target-links")
		public @ResponseBody ResponseEntity<?> findTargetItemLinks(
				@RequestBody Map<String, Object> request) {

			Map<String, String> featureIdByTcIdBy = (Map<String, String>) request.get("tcIdByfeatureId");
			Map<String, String> storyIdByTcIdBy = (Map<String, String>) request.get("tcIdByStoryId");

			HashMap<String, Object> response = new HashMap<>();

			try {
				response.put("featuresTargets",
						itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdExists(
								featureIdByTcIdBy.values(), false));
				response.put("storiesTargets",
						itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdIn(storyIdByTcIdBy.values(),
								storyIdByTcIdBy.keySet()));

			} catch (Exception e) {
				String err = StringUtils.getTraceString(e);
				LOGGER.error(err);
				response.put("kendisError", err);
			}

			return new ResponseEntity<HashMap<String, Object>>(response, HttpStatus.OK);
		}

		private void putSessionBoardItemLinks(Item item, Map<String, Item> itemMap,
				List<HashMap<String, Object>> dependencyValues) {

			List<String> ids = new ArrayList<String>();
			ids.add(item.getId());

			boolean isTFS = item.getTfsId() != null;

			List<TeamContainer> itemTeamContainers = item.getTeamContainers();
			List<ItemLink> sourceItemLinks = item.getItemLinks();

			List<String> teamContainerIds = new ArrayList<String>();
			if (PropertyValidator.isValid(itemTeamContainers)) {

				for (TeamContainer tc : itemTeamContainers) {
					teamContainerIds.add(tc.getId());
				}
			}

			// All the links having this item as target.
			List<ItemLink> targetItemLinks = null;

			// A feature is targeted by links to its team containers without a target story,
			// any other item by links naming it as the target story
			if (item.getType().equals(Item.Type.Feature.name())) {
				targetItemLinks = itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdExists(
						teamContainerIds, false);
			} else {
				targetItemLinks = itemLinkRepository.findByTargetTeamContainerIdInAndTargetUserStoryIdIn(
						teamContainerIds, ids);
			}

			// All the items that act as target for any of the links of this item.
			List<String> targetTCIds = new ArrayList<String>();
			List<String> targetItemIds = new ArrayList<String>();

			if (PropertyValidator.isValid(sourceItemLinks)) {
				for (ItemLink sourceItemLink : sourceItemLinks) {
					if (PropertyValidator.isValid(sourceItemLink.getTargetUserStoryId()))
						targetItemIds.add(sourceItemLink.getTargetUserStoryId());
					else if (PropertyValidator.isValid(sourceItemLink.getTargetTeamContainerId()))
						targetTCIds.add(sourceItemLink.getTargetTeamContainerId());
				}
			}

			List<Item> targetItems = itemRepository.findByTeamContainersIdIn(targetTCIds);
			targetItems.addAll(itemRepository.findByIdIn(targetItemIds));

			// All items that have this item as its target
			List<String> sourceTCIds = new ArrayList<String>();
			List<String> sourceItemIds = new ArrayList<String>();

			for (ItemLink targetItemLink : targetItemLinks) {
				if (PropertyValidator.isValid(targetItemLink.getSourceUserStoryId()))
					sourceItemIds.add(targetItemLink.getSourceUserStoryId());
				else
					sourceTCIds.add(targetItemLink.getSourceTeamContainerId());
			}

			List<Item> sourceItems = itemRepository.findByTeamContainersIdIn(sourceTCIds);
			sourceItems.addAll(itemRepository.findByIdIn(sourceItemIds));

			// Looking for ALM links now.
			List<String> almTargetItemIds = new ArrayList<String>();
			HashMap<String, Object> targetItemMapById = new HashMap<String, Object>();

			if (PropertyValidator.isValid(item.getJiraDependencies()) && item.getType().equals("UserStory")) {

				for (ItemJiraDependency jD : item.getJiraDependencies()) {
					
					if (PropertyValidator.isValid(jD.getTargetItemId())) {
						almTargetItemIds.add(jD.getTargetItemId());
					}
				}
				if (PropertyValidator.isValid(almTargetItemIds)) {

					List<Item> targetJiraItems = itemRepository.findByIdInAndType(almTargetItemIds, "UserStory");

					for (Item targetItem : targetJiraItems) {

						targetItemMapById.put(targetItem.getId(), targetItem);
					}

					for (ItemJiraDependency jD : item.getJiraDependencies()) {

						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& PropertyValidator.isValid(targetItemMapById.get(jD.getTargetItemId()))) {
							
							Item targetItem = (Item) targetItemMapById.get(jD.getTargetItemId());
							
							if (PropertyValidator.isValid(targetItem)
									&& PropertyValidator.isValid(targetItem.getTeamContainers())
									&& targetItem.getTeamContainers().size() > 0) {
								if (jD.getIsTFS()) {

									String[] type = jD.getTfsLinkType().split("-"); // To get the direction of dependency
									List<String> typeList = Arrays.asList(type);
									if (typeList.size() > 1 && typeList.get(1).equals("Forward")) {
										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												targetItem, jD, jD.getTfsLinkType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);
									} else {

										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(
												targetItem, item, jD, jD.getTfsLinkType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);

									}

								} else {

									if (jD.getDirection().equals("OUT")) {
										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												targetItem, jD, jD.getLinkType().getJiraId() + "-" + jD.getDirection());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);
									} else if (jD.getDirection().equals("IN")) {
										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(
												targetItem, item, jD, jD.getLinkType().getJiraId() + "-" + jD.getDirection());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", true);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);
									}

								}
							}
						
						}
					}
				}
			}

			// For links where this item is source
			HashMap<String, Boolean> used = new HashMap<String, Boolean>();
			for (Item item2 : targetItems) {

				itemMap.put(item2.getId(), item2);

				if (PropertyValidator.isValid(sourceItemLinks)) {
					for (ItemLink sourceItemLink : sourceItemLinks) {

						if (used.containsKey(sourceItemLink.getId()))
							continue;

						List<TeamContainer> tcs = item2.getTeamContainers();

						if (PropertyValidator.isValid(tcs)) {
							for (TeamContainer tc : tcs) {

								// A feature matches only team container links without a target story
								if (item2.getType().equals(Item.Type.Feature.name())) {

									if (tc.getId().equals(sourceItemLink.getTargetTeamContainerId())
											&& !PropertyValidator.isValid(sourceItemLink.getTargetUserStoryId())) {

										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												item2, sourceItemLink, sourceItemLink.getType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", false);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);

										used.put(sourceItemLink.getId(), true);

										break;
									}

								} else {

									if (tc.getId().equals(sourceItemLink.getTargetTeamContainerId())
											&& item2.getId().equals(sourceItemLink.getTargetUserStoryId())) {

										HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item,
												item2, sourceItemLink, sourceItemLink.getType());

										dep.put("boardType", "sessionBoard");
										dep.put("isALM", false);

										if (!dependencyValues.contains(dep))
											dependencyValues.add(dep);

										used.put(sourceItemLink.getId(), true);

										break;
									}
								}
							}
						}
					}
				}
			}

			// For links where this item is target
			used = new HashMap<String, Boolean>();
			for (Item item2 : sourceItems) {

				itemMap.put(item2.getId(), item2);

				for (ItemLink targetItemLink : targetItemLinks) {

					if (used.containsKey(targetItemLink.getId()))
						continue;

					List<TeamContainer> tcs = item2.getTeamContainers();

					if (PropertyValidator.isValid(tcs)) {
						for (TeamContainer tc : tcs) {

							// A feature matches only team container links without a source story
							if (item2.getType().equals(Item.Type.Feature.name())) {

								if (tc.getId().equals(targetItemLink.getSourceTeamContainerId())
										&& !PropertyValidator.isValid(targetItemLink.getSourceUserStoryId())) {

									HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item2, item,
											targetItemLink, targetItemLink.getType());

									dep.put("boardType", "sessionBoard");
									dep.put("isALM", false);

									if (!dependencyValues.contains(dep))
										dependencyValues.add(dep);

									used.put(targetItemLink.getId(), true);

									break;
								}

							} else {

								if (tc.getId().equals(targetItemLink.getSourceTeamContainerId())
										&& item2.getId().equals(targetItemLink.getSourceUserStoryId())) {

									HashMap<String, Object> dep = createItemLinksDataForFeatureDetailView(item2, item,
											targetItemLink, targetItemLink.getType());

									dep.put("boardType", "sessionBoard");
									dep.put("isALM", false);

									if (!dependencyValues.contains(dep))
										dependencyValues.add(dep);

									used.put(targetItemLink.getId(), true);

									break;
								}
							}
						}
					}
				}
			}
		}

	private void putSolutionBoardItemLinks(Item item,
			Map<String, Item> itemMap,
			List<HashMap<String, Object>> dependencyValues, 
			List<Item> children,Map<String, Double> points) {
		
		boolean isTFS = item.getTfsId() != null;
		ArrayList<ItemLink> linksOut = item.getSolutionSourceItemLinks();
		ArrayList<ItemLink> linksIn = item.getSolutionTargetItemLinks();
		List<String> itemIds = new ArrayList<>();
		if(PropertyValidator.isValid(linksOut)) {
			for (ItemLink link : linksOut) {
				if(!itemMap.containsKey(link.getTargetItemId())) {
					itemIds.add(link.getTargetItemId());
				}
			}
		}
		if(PropertyValidator.isValid(linksIn)) {
			for (ItemLink link : linksIn) {
				if(!itemMap.containsKey(link.getSourceItemId())) {
					itemIds.add(link.getSourceItemId());
				}
			}
		}
		List<String> keys = new ArrayList<>();
		SolutionBoard sol = null;
		if(PropertyValidator.isValid(itemIds)) {
			List<Item> items = itemRepository.findByIdIn(itemIds);
			for (Item it : items) {
				itemMap.put(it.getId(), it);
				if(it.getType().equals(Item.Type.Epic.name()) && !it.getId().equals(item.getId())) {
					if(it.getTfsId() == null) {
						keys.add(it.getJiraKey());
						itemMap.put(it.getJiraKey(), it);
					}else {
						keys.add(it.getTfsId());
						itemMap.put(it.getTfsId(), it);
					}
					if(sol == null) {
						sol = it.getSolutionBoard();
					}
				}
			}
		}
		if(keys.size() > 0 && sol != null) {
			List<Item> linkedItemsChildren = solutionService.fetchChild(keys, sol, true);
			if(PropertyValidator.isValid(linkedItemsChildren)) {
				for (Item feature : linkedItemsChildren) {
					if(itemMap.containsKey(feature.getParentKey())) {
						if(PropertyValidator.isValid(feature.getTeamContainers())) {
							if(itemMap.get(feature.getParentKey()).getTeamContainers() == null) {
								itemMap.get(feature.getParentKey()).setTeamContainers(new ArrayList<>());
							}
							itemMap.get(feature.getParentKey()).getTeamContainers().add(feature.calcPhoenixTC());
						}
					}
				}
			}
		}
		if(PropertyValidator.isValid(children)){
			String key = item.getTfsId() == null ? item.getJiraKey() : item.getTfsId(); 
			for (Item feature : children) {
				feature.setStoryPoints(points.get(feature.getId()));
				feature.setPhoenixTC(feature.calcPhoenixTC());
				if(feature.getParentKey().equals(key)){
					if(PropertyValidator.isValid(feature.getTeamContainers())) {
						if(item.getTeamContainers() == null) {
							item.setTeamContainers(new ArrayList<>());
						}
						item.getTeamContainers().add(feature.getPhoenixTC());
					}
				}
			}
		}
		TeamContainer tc = item.calcPhoenixTC();
		if(PropertyValidator.isValid(linksOut) && PropertyValidator.isValid(tc)) {
			for (ItemLink link : linksOut) {
				link.setTargetItem(itemMap.get(link.getTargetItemId()));
				if (link.getTargetItem() != null) {
					TeamContainer _tc = link.getTargetItem().getPhoenixTC();
					if (_tc == null) {
						_tc = link.getTargetItem().calcPhoenixTC();
					}
					if (PropertyValidator.isValid(_tc)) {
						HashMap<String, Object> dep = makeDependencyBetweenSourceAndTarget(item,
								link.getTargetItem(), tc.getId(), _tc.getId(), link.getType(), false, "outbound", link);
						dep.put("boardType", "solutionBoard");
						dep.put("sourceSessionId", link.getSourceSessionId());
						dep.put("targetSessionId", link.getTargetSessionId());
						dep.put("solutionId", link.getSolutionId());
						dependencyValues.add(dep);

					}
				}
			}
		}
		if(PropertyValidator.isValid(linksIn)) {
			for (ItemLink link : linksIn) {
				link.setSourceItem(itemMap.get(link.getSourceItemId()));
				if (link.getSourceItem() != null) {
					TeamContainer _tc = link.getSourceItem().getPhoenixTC();
					if (link.getSourceItem() != null) {
						if (_tc == null) {
							_tc = link.getSourceItem().calcPhoenixTC();
						}
						if (PropertyValidator.isValid(_tc) && PropertyValidator.isValid(tc)) {
							HashMap<String, Object> dep = makeDependencyBetweenSourceAndTarget(link.getSourceItem(),
									item, _tc.getId(), tc.getId(), link.getType(), isTFS, "inbound", link);
							dep.put("boardType", "solutionBoard");
							dep.put("sourceSessionId", link.getSourceSessionId());
							dep.put("targetSessionId", link.getTargetSessionId());
							dep.put("solutionId", link.getSolutionId());
							dependencyValues.add(dep);
						}
					}
				}
			}
		}
	}

	public HashMap<String, Object> createItemLinksDataForFeatureDetailView(Item sourceItem, 
            Item targetItem, Object link, String type){
	    HashMap<String, Object> data = new HashMap<String, Object>();
	    data.put("sItem", sourceItem);
	    data.put("tItem", targetItem);
	    data.put("type", type);
	    if(link instanceof ItemLink){
	        ItemLink itemLink = (ItemLink)link;
	        data.put("link", itemLink);
	        data.put("sTCId", itemLink.getSourceTeamContainerId());
	        data.put("tTCId", itemLink.getTargetTeamContainerId());
	        if(PropertyValidator.isValid(sourceItem) && PropertyValidator.isValid(sourceItem.getTeamContainers())){
	            for (TeamContainer tC : sourceItem.getTeamContainers()) {
	                if(PropertyValidator.isValid(tC) && tC.getId().equals(itemLink.getSourceTeamContainerId())){
	                    data.put("sSprint", tC.getContainer());
	                    data.put("sTeam", tC.getTeam());
	                    break;
	                }
	            }
	        }
	        if(PropertyValidator.isValid(targetItem) && PropertyValidator.isValid(targetItem.getTeamContainers())) {
	            for (TeamContainer tC : targetItem.getTeamContainers()) {
	                if(PropertyValidator.isValid(tC) && tC.getId().equals(itemLink.getTargetTeamContainerId())){
	                    data.put("tSprint", tC.getContainer());
	                    data.put("tTeam", tC.getTeam());
	                    break;
	                }
	            }
	        }
	        data.put("status", itemLink.getWfStatus() != null ? itemLink.getWfStatus().getTitle() : itemLink.getStatus());
	    }else{
	        ItemJiraDependency jD = (ItemJiraDependency)link;
	        data.put("link", jD);
            if(PropertyValidator.isValid(sourceItem) && PropertyValidator.isValid(sourceItem.getTeamContainers())){
                data.put("sTCId", sourceItem.getTeamContainers().get(0).getId());
                data.put("sSprint", sourceItem.getTeamContainers().get(0).getContainer());
                data.put("sTeam", sourceItem.getTeamContainers().get(0).getTeam());
            }
            if(PropertyValidator.isValid(targetItem) && PropertyValidator.isValid(targetItem.getTeamContainers())){
                data.put("tTCId", targetItem.getTeamContainers().get(0).getId());
                data.put("tSprint", targetItem.getTeamContainers().get(0).getContainer());
                data.put("tTeam", targetItem.getTeamContainers().get(0).getTeam());
            }
            data.put("status", jD.getWfStatus() != null ? jD.getWfStatus().getTitle() : null);
	    }
	    return data;
	}

	public HashMap<String, Object> makeDependencyBetweenSourceAndTarget(Item sourceItem, Item targetItem,
			String sourceTeamContainerId, String targetTeamContainerId, String type, Boolean isTfs, String dpType,Object link) {
		String keyName = "";
		List<Item> sourceAndTarget = new ArrayList<>();
		sourceAndTarget.add(sourceItem);
		sourceAndTarget.add(targetItem);
		HashMap<String, Object> dataa = new HashMap<>();
		keyName = "inbound".equals(dpType) ? "source" : "target";
		Item selectedItem = "inbound".equals(dpType) ? sourceItem : targetItem;
		for (TeamContainer teams : selectedItem.getTeamContainers()) {
			if (teams.getId().equals(sourceTeamContainerId) & dpType.equals("inbound")
					|| teams.getId().equals(targetTeamContainerId) & dpType.equals("outbound")) {
				dataa.put("dptype", dpType);
				dataa.put("id" + keyName, selectedItem.getId());
				dataa.put("type" + keyName, selectedItem.getType());
				dataa.put("jiraid" + keyName, selectedItem.getJiraId());
				dataa.put("tfsid" + keyName, selectedItem.getTfsId());
				dataa.put("jirakey" + keyName, selectedItem.getJiraKey());
				dataa.put("tfsURL" + keyName, selectedItem.getTfsURL());
				dataa.put("jiraURL" + keyName, selectedItem.getJiraURL());
				dataa.put("externalReferenceURL" + keyName, selectedItem.getExternalReferenceURL() != null ?
						selectedItem.getExternalReferenceURL() : "");
				dataa.put("title" + keyName, selectedItem.getTitle());
				dataa.put("teamlabel" + keyName, teams.getTeam().getLabel());
				dataa.put("teamtitle" + keyName, teams.getTeam().getTitle());
				dataa.put("teamcolor" + keyName, teams.getTeam().getColor());
				dataa.put("sprintLabel" + keyName, teams.getContainer().getLabel());
				dataa.put("sprintTitle" + keyName, teams.getContainer().getTitle());
				dataa.put("Status" + keyName, selectedItem.getStatus().getTitle());
				dataa.put("category" + keyName, selectedItem.getStatus().getCategory());
				dataa.put("Color" + keyName, selectedItem.getStatus().getColor());
				dataa.put("RelationType", type);
				
				if(PropertyValidator.isValid(link)) {
					if(link instanceof ItemLink){
					    ItemLink itemLink = (ItemLink)link;
	                    dataa.put("linkId", itemLink.getId());
	                    if(PropertyValidator.isValid(itemLink.getAlmLinkId())) {
	                        dataa.put("almLinkId", String.valueOf(itemLink.getAlmLinkId()));
	                    }
	                    dataa.put("customId", String.valueOf(itemLink.getCustomId()));
					}
					if(link instanceof ItemJiraDependency) {
						ItemJiraDependency jD = (ItemJiraDependency)link;
						dataa.put("linkId", jD.getId());
						if(PropertyValidator.isValid(jD.getJiraDependencyId())) {
						    dataa.put("jiraDependencyId", String.valueOf(jD.getJiraDependencyId()));
                        }
					}
				}
				
			}

		}
		return dataa;
	}

	private void updateTcInLinksOnDrag(Item requestItem) {
		try {
			if (requestItem.getTeamContainers() != null && requestItem.getTeamContainers().size() > 0 && requestItem.getTeamContainers().get(0).getId() != null) {
				
				List<ItemLink> links = itemLinkRepository
						.findByTargetUserStoryIdOrSourceUserStoryId(requestItem.getId(), requestItem.getId());
				
				if (PropertyValidator.isValid(links)) {
					for (int i = 0; i < links.size(); i++) {
						if (links.get(i).getSourceUserStoryId() != null && links.get(i).getSourceUserStoryId().equals(requestItem.getId())) {
							links.get(i).setSourceTeamContainerId(requestItem.getTeamContainers().get(0).getId());
						}
						if (links.get(i).getTargetUserStoryId() != null && links.get(i).getTargetUserStoryId().equals(requestItem.getId())) {
							links.get(i).setTargetTeamContainerId(requestItem.getTeamContainers().get(0).getId());
						}
						
					}
				}
				itemLinkRepository.save(links);
			}
		

		} catch (Exception e) {

			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
		}

	}

	@RequestMapping(value = { "/save/ussequence" })
	public Item saveUSSeqeunce(@RequestBody Item requestItem) {
		
		Item storedItem = itemRepository.findOne(requestItem.getId());
		savedItem = itemRepository.findOne(requestItem.getId());
		
		boolean updateJira = Boolean.FALSE;
		boolean updateDate = Boolean.TRUE;
		
		if(requestItem.getParent() != null && storedItem.getParent() != null && !storedItem.getParent().equals(requestItem.getParent())) {
			updateJira = Boolean.TRUE;
		}
		storedItem.setParent(requestItem.getParent());
		
		if (PropertyValidator.isValid(requestItem.getTeamContainers())) {
		  if (PropertyValidator.isValid(storedItem.getTeamContainers())) {
		    if (!storedItem.getTeamContainers().get(0).equals(requestItem.getTeamContainers().get(0))) {
                //Flag for Jira
                updateJira = Boolean.TRUE;
            }
			storedItem.setContainer(storedItem.getTeamContainers().get(0).getContainer());
			storedItem.setTeam(storedItem.getTeamContainers().get(0).getTeam());
			// Same container: sprint dates are kept
			if (storedItem.getContainer().equals(requestItem.getTeamContainers().get(0).getContainer())) {
			    updateDate = Boolean.FALSE;
            }
		  }
		  else if(!PropertyValidator.isValid(storedItem.getTeamContainers()) && PropertyValidator.isValid(requestItem.getTeamContainers()))
          {
              //Flag this for Jira
		      updateJira = Boolean.TRUE;
          }
		  storedItem.setSequence(requestItem.getSequence());
		  storedItem.setTeamContainers(requestItem.getTeamContainers());
		  //If item is drop on the sprint
		  planService.updateTcInLinksOnChangeCell(requestItem);
		  if (PropertyValidator.isValid(requestItem.getTeamContainers().get(0).getContainer())) {
			  Container container =  containerRepository.findOne(requestItem.getTeamContainers().get(0).getContainer().getId());
			  if (PropertyValidator.isValid(container)) {
				  requestItem.getTeamContainers().get(0).setContainer(container);
			  }
		  }
		} else {
			//Do not set Jira Flag for the backlog change
		  storedItem.setBacklogSequence(requestItem.getBacklogSequence());
		}
		
		String sessionId = requestItem.getSessionBoards().get(0).getId();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionId);
		//Sprint dates are reapplied unless the item stays in the same container
		if (updateDate) {
			storedItem.applySprintDates(sessionBoard.getSession(), null, null);
		}
		
		storedItem.setMetaMap(requestItem.getMetaMap());
		storedItem.setJiraFieldMap(requestItem.getJiraFieldMap());
		storedItem = itemRepository.save(storedItem);
		
		// Copy the stored Jira keys back onto the request item
		requestItem.setJiraId(storedItem.getJiraId());
		requestItem.setJiraKey(storedItem.getJiraKey());
		requestItem.setJiraProjectKey(storedItem.getJiraProjectKey());
		
		item = storedItem;
		item.setJiraFieldMap(requestItem.getJiraFieldMap());
		if (Boolean.TRUE.equals(sessionBoard.getSession().getAlmEnabled()) && updateJira) {
			saveItemInJira(sessionBoard, true, Optional.ofNullable("tcsequence"));
		}
		else {
			item = null;
			savedItem = null;
		}
			
		storedItem.setMetaMap(requestItem.getMetaMap());
		
		return storedItem;
	}

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/save/existingJiraItem1", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> saveExistingJiraItem1(@RequestBody String requestStr) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				Gson gson = new Gson();
				java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				SearchVO searchVO = gson.fromJson(requestStr, SearchVO.class);
				String almConfigId = searchVO.getAlmConfigId();
				String metaMap = searchVO.getMetaMap();
				String syncId = searchVO.getSyncId();
				JiraFilter filter = searchVO.getFilter();
				ObjectMapper mapper = new ObjectMapper();
				String requestId = null;
				List<JiraProjectIssueTypes> jiraProjectIssueTypes = null;
				Collection<BacklogMappingLinks> linkMappings = null;
				AlmConfigurations almConfig = null;
				JSONObject pushJson = new JSONObject();
				if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
					String[] syncIdArray = syncId.split("#");
					syncId = syncIdArray[0];
					requestId = syncIdArray[1];
				}
				String[] resync_result = null;
				try {
					linkMappings = searchVO.getLinkMappings();
					almConfig = almConfigurationsRepository.findOne(almConfigId);
					List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
					if (!PropertyValidator.isValid(featureFilters)) {
						featureFilters = new ArrayList<>();
					}
					if (!PropertyValidator.isValid(almConfig.getFeatureMappings())) {
						almConfig.setFeatureMappings(new ArrayList<>());
					}
					if (PropertyValidator.isValid(filter)) {
						filter.setFilterFetchedBy(JiraUtils.getProfileAlmUser(almConfig.getAlmAccount()));
						featureFilters.add(filter);
					}
					almConfig.setFeatureFilter(featureFilters);
					List<String> projectKeys = new ArrayList<>();
					for (BacklogMappingLinks backlogMappingLinks : linkMappings) {
						boolean mappingFound = false;
						for (BacklogMapping projectLinkMapping : almConfig.getFeatureMappings()) {
							if (backlogMappingLinks.getProjectKey().equals(projectLinkMapping.getProjectKey())) {
								mappingFound = true;
								break;
							}
						}
						if (!mappingFound) {
							projectKeys.add(backlogMappingLinks.getProjectKey());
						}
					}
					if (PropertyValidator.isValid(projectKeys)) {
						// fetch project association for all new projects if not already fetched
						almSyncService.retrieveJiraProjectFields(almConfig.getAlmAccount(), String.join(",", projectKeys), true, false);
						jiraProjectIssueTypes = jiraProjectIssueTypesRepository
								.findByAlmAccountIdAndJiraProjectKeyIn(almConfig.getAlmAccount().getId(), projectKeys);
						for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
							if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
								jpType.setIssueTypes(MongoSyncUtils
										.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
							}
						}
						try {
							pushJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					almConfig.addInFeatureMappings(linkMappings);
					try {
						resync_result = resyncOnAddExisting(searchVO, filter, almConfig, new ArrayList<BacklogMappingLinks>(linkMappings), featureFilters, null);
						// save extended fields
						almConfigurationsRepository.save(almConfig);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} finally {
						try {
							pushJson.put("isJira", true);
							pushJson.put("addExisting", true);
							pushJson.put("type", "Feature");
							if (resync_result != null && resync_result.length > 1) {
								pushJson.put("items", resync_result[0]);
								pushJson.put("statuses", resync_result[1]);
							}
							pushJson.put("push", "Self");
							pushJson.put("metaMap", metaMap);
							userService.setOnboardingMeta("Get_Features_from_Jira", true);
							if (!PropertyValidator.isValid(requestId)) {
								// Push this change to other clients in the org so that
								// they have updated list
								PushSender.sendMsg(pushJson.toString());
							} else {
								pushResponseRepository.save(new PushResponse(requestId, pushJson.toString()));
							}
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				} catch (BradevanJiraException vJe) {
					try {
						pushJson = new JSONObject();
						pushJson.put("isJira", true);
						pushJson.put("addExistingError", true);
						pushJson.put("kendisError", gson.toJson(vJe.getAlmError()));
						pushJson.put("push", "Self");
						pushJson.put("metaMap", metaMap);
						if (!PropertyValidator.isValid(requestId)) {
							// Push this change to other clients in the org so that
							// they have updated list
							PushSender.sendMsg(pushJson.toString());
						} else {
							pushResponseRepository.save(new PushResponse(requestId, pushJson.toString()));
						}
					} catch (JSONException e) {
						LOGGER.error("saveExistingJiraItem1 :: json parsing .... " + StringUtils.getTraceString(e));
					}
				}
			}
		}).start();
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", true);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	private String[] resyncOnAddExisting(SearchVO searchVO, JiraFilter filter, AlmConfigurations almConfig, List<BacklogMappingLinks> childLinkMappings, List<JiraFilter> featureFilters, Map<String, Object> ids) throws Exception {
		String itemKeys = searchVO.getItemKeys();
		String syncId = searchVO.getSyncId();
		String sessionBoardId = searchVO.getSessionBoardId();
		String sessionId = searchVO.getSessionId();
		Map<String, JiraFilter> filterMap = new HashMap<>();
		String tempFilterId = "AddExisting-" + UUID.randomUUID();
		filter.setId(tempFilterId);
		String[] itemKeyList = null;
		ResyncParamsVO resync = null;
		if (itemKeys != null && PropertyValidator.isValid(itemKeys)) {
			itemKeyList = itemKeys.split(",");
			for (String itemId : itemKeyList) {
				filterMap.put(itemId, filter);
			}
			resync = new ResyncParamsVO();
			resync.forceUpdate = true;
		}
		String itemsStr = null, statusesStr = null;
		Map<String, Object> result = almSyncService.retrieveDataAgainstJiraFilter2(filter, almConfig.getId(),
				childLinkMappings, sessionBoardId, syncId, sessionId, filterMap, false, false, false, false, resync);
		ObjectMapper mapper = new ObjectMapper();
		if (PropertyValidator.isValid(result.get("features"))) {
			itemsStr = mapper.writeValueAsString(result.get("features"));
		}
		if (PropertyValidator.isValid(result.get("statuses"))) {
			statusesStr = mapper.writeValueAsString(result.get("statuses"));
		}
		// reset filters
		if (PropertyValidator.isValid(featureFilters)) {
			featureFilters.remove(new JiraFilter(tempFilterId));
		}
		// drop the resynced items from the session's list of items added from Kanban
		Session session = sessionRepository.findById(sessionId);
		if (PropertyValidator.isValid(session.getItemsAddedFromKanban())) {
			for (int i = 0; i < session.getItemsAddedFromKanban().size(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, String> itemMap = session.getItemsAddedFromKanban().get(i);
				if (filterMap.containsKey(itemMap.get("itemId"))) {
					session.getItemsAddedFromKanban().remove(i);
					i--;
				}
			}
			sessionRepository.save(session);
		}
		return new String[] { itemsStr, statusesStr };
	}

	@RequestMapping(value = "team/extraField/remove/{id}")
	@ResponseBody
	public ResponseEntity<Object> getTeamSprints(@PathVariable("id") String configId) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		AlmConfigurations almConfigurations = almConfigurationsRepository.findOne(configId);
		// unset team Mapping extended
		if (PropertyValidator.isValid(almConfigurations) && PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
			for (BacklogMapping teamMapping : almConfigurations.getTeamMappings()) {
				teamMapping.setJiraFieldMap(null);
			}
			// save
			almConfigurationsRepository.save(almConfigurations);
			responseJson.put("success", true);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping("/save/existingJiraItem")
	public void saveExistingJiraItem(@RequestBody String reqBody) {

		Item parent = null;
		List<JiraIssue> jIssues = null;
		JiraIssueLinkType linkType = null;
		List itemList = new ArrayList();
		Gson gson = new Gson();
		SearchVO searchVO = gson.fromJson(reqBody, SearchVO.class);
		jIssues = searchVO.getJiraItems();
		linkType = searchVO.getLinkType();
		if (Item.USER_STORY.equals(searchVO.getItemTypeTobeConvertedInto())) {
			String parentLvl1Id = searchVO.getFeatureId();
			TeamContainer teamContainer = null;
			if (PropertyValidator.isValid(searchVO.getTeamContainerId())) {
				teamContainer = teamContainerRepository.findOne(searchVO.getTeamContainerId());
			}
			parent = itemRepository.findOne(parentLvl1Id);
			JSONObject pushJson = new JSONObject();
			Map<String, Object> idsToAdd = null;
			String[] resync_result = null;
			List<BradevanJiraException> errors = new ArrayList<>();
			try {
				linkType = searchVO.getLinkTypes().get(0);
				idsToAdd = planService.addJiraItemAsChild(jIssues, parent, linkType, teamContainer, errors);
				if (PropertyValidator.isValid(idsToAdd) && !idsToAdd.isEmpty()) {
					JiraFilter filter = searchVO.getFilter();
					AlmConfigurations almConfig = almConfigurationsRepository.findOne(searchVO.getAlmConfigId());
					List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
					if (!PropertyValidator.isValid(featureFilters)) {
						featureFilters = new ArrayList<>();
					}
					if (!PropertyValidator.isValid(almConfig.getFeatureMappings())) {
						almConfig.setFeatureMappings(new ArrayList<>());
					}
					if (PropertyValidator.isValid(filter)) {
						filter.setFilterFetchedBy(JiraUtils.getProfileAlmUser(almConfig.getAlmAccount()));
						featureFilters.add(filter);
						filter.setJql("key in ('" + parent.getJiraKey() + "')");
						filter.setFeatureLinkMappings(new ArrayList<BacklogMappingLinks>());
						filter.getFeatureLinkMappings().add(
								new BacklogMappingLinks(parent.getJiraProjectKey(), parent.getLinkTypes()));
						searchVO.setItemKeys(parent.getJiraId());
					}
					almConfig.setFeatureFilter(featureFilters);
					resync_result = resyncOnAddExisting(searchVO, searchVO.getFilter(), almConfig, searchVO.getFilter().getFeatureLinkMappings(), featureFilters, idsToAdd);
				}
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} finally {
				try {
					pushJson.put("addExisting", true);
					pushJson.put("isJira", true);
					pushJson.put("type", "US");
					if (resync_result != null && resync_result.length > 1) {
						pushJson.put("items", resync_result[0]);
						pushJson.put("statuses", resync_result[1]);
					}
					pushJson.put("push", "Self");
					pushJson.put("metaMap", searchVO.getMetaMap());
					pushJson.put("errors", errors);
					if (!PropertyValidator.isValid(searchVO.getRequestId())) {
						// Push this change to other clients in the org so that
						// they have updated list
						PushSender.sendMsg(pushJson.toString());
					} else {
						pushResponseRepository.save(new PushResponse(searchVO.getRequestId(),
								pushJson.toString()));
					}
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}

	}

	private void pushAlmError(BradevanJiraException e, Item item, User loggedInUser) {
		item.setErrorInAlmSync(true);
		item.setAlmErrorMessage(e.getMessage());
		itemRepository.save(item);
		// adding Alm Error details in AlmError Object
		almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(item, item.getSessionBoards().get(0).getId(),
				loggedInUser, e, false));
		PushSender.sendMsg(AlmErrorUtils.buildAlmPushJson(item, item.getSessionBoards().get(0).getId(), "AlmError",
				e.getMessage(), false, false));
	}

    @RequestMapping("/save/link")
@ResponseBody
public ResponseEntity<Object> saveLink(@RequestBody String requestBody) {
		
	try {
		 Gson gson = new Gson();
		 Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
		 HashMap<String, Object> requestMap = gson.fromJson(requestBody,T);
		 String itemJson = (String) requestMap.get("item");
		 Boolean syncJira = (Boolean) requestMap.get("syncJira");
		 String jDepId = (String) requestMap.get("jiraDependencyId");
		 String inwardIssueId = (String) requestMap.get("inwardIssue");
		 String outwardIssueId = (String) requestMap.get("outwardIssue");
		 String linkType = (String)requestMap.get("type");
		 String almAccountId = (String) requestMap.get("almAccountId");
		 String syncId = (String) requestMap.get("syncId");
		 String requestId = (String) requestMap.get("requestId");
		 String sessionBoardId = (String) requestMap.get("sessionBoardId");
		 Map<String,Object> oldBoardIds = (Map<String,Object>) requestMap.get("oldStateBoardIds");
		 ObjectMapper mapper = new ObjectMapper();
		 mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		 Item item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
		 List<String> linkIdsBeingUpdated = (List<String>) requestMap.get("linkIds");
		 ArrayList<ItemLink> linksBeingUpdated = new ArrayList<>();
		 ArrayList<String> sessionBoardIds = new ArrayList<>();
		 ArrayList<ObjectId> linkIds = new ArrayList<>();
		 for (int i = 0; i < item.getItemLinks().size(); i++) {
         ItemLink link = item.getItemLinks().get(i);
 		if(link.getSessionBoardId() != null && !Boolean.TRUE.equals(link.getLost()) ){
 			if(PropertyValidator.isValid(oldBoardIds) && oldBoardIds.containsKey(link.getId())){
 				sessionBoardIds.add((String)oldBoardIds.get(link.getId()));}
 			else sessionBoardIds.add(link.getSessionBoardId());
 		}
         if (link.getId() == null) {
            if(PropertyValidator.isValid(link.getWfStatus()) ){ 
                 if(link.getWfStatus().getCategory().equals("Done"))
         	  link.setResolvedOn(new Date());
                 else
                 link.setResolvedOn(null);
         }

              SessionBoard sessionBoard = sessionBoardRepository.findById(link.getSessionBoardId());
              Session session = sessionBoard.getSession();
              if(PropertyValidator.isValid(session.getDependencyPrefix())) {
                   // Get custom id
                   link.setCustomId(Integer.valueOf(customRepository.getNextSeq(session.getId(), null, null)));
                  }

              try{
             int index = i;
             new Thread(new Runnable() {
				
				public void run() {
					HashMap<String, Object> emailDataMap = new HashMap<String, Object>();
					List<String> targetSprintTitle = (List<String>) requestMap.get("tSprintTitle");
					List<String> targetTeamTitle= (List<String>) requestMap.get("tTeamTitle");
					List<String> targetItemTitle= (List<String>) requestMap.get("tItemTitle");
					List<String> tKey= (List<String>) requestMap.get("tKey");
					notificationService.createMeta(link, emailDataMap);
					targetSprintTitle = (List<String>) emailDataMap.get("tSprintTitle");
					targetTeamTitle= (List<String>) emailDataMap.get("tTeamTitle");
					targetItemTitle= (List<String>) emailDataMap.get("tItemTitle");
					tKey= (List<String>) emailDataMap.get("tKey");
			        
			        notificationService.emailOnDependencyCreation(link, emailDataMap,targetItemTitle.get(index),targetTeamTitle.get(index),targetSprintTitle.get(index),tKey.get(index));
				}
			}).start();

         } catch (Exception ex) {
 			LOGGER.error(StringUtils.getTraceString(ex));
         }
         }
         else{
         	if (linkIdsBeingUpdated != null)
                 linkIdsBeingUpdated.forEach((id) -> {

                     if (id.equals(link.getId()) ){
                     linksBeingUpdated.add(link);
                     linkIds.add(new ObjectId(link.getId()));
                     return;}
                 });
         }
         
      }	
         
            List<Boolean> archive = new ArrayList<>();
            archive.add(true);
            archive.add(false);
             	
            Query query = new Query();
            if(PropertyValidator.isValid(sessionBoardIds))
         	   query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
            query.addCriteria(Criteria.where("_id").in(linkIds));
            query.addCriteria(Criteria.where("archive").in(archive));
            List<ItemLink> savedLinks = customRepositoryImpl.getMongoTemplate().find(query,ItemLink.class);
         	Map<String, ItemLink> map = new HashMap<String,ItemLink>();
            for(ItemLink savedLink : savedLinks) map.put(savedLink.getId(), savedLink);
      	    savedLinks.clear(); sessionBoardIds.clear(); linkIds.clear();
             
         	List<ItemJiraDependency> linkedAlmLinks = null;
             HashMap<String, Object> response = new HashMap<String, Object>();
             
          for (int i = 0; i < linksBeingUpdated.size(); i++) {
             ItemLink link = linksBeingUpdated.get(i);
             ItemLink savedLink = map.get(link.getId());
             
              if (savedLink != null) {
            	  if( Boolean.TRUE.equals(link.getLost())) link.setLost(null);
            	  else {
            	  link.setSourceUserStoryId(savedLink.getSourceUserStoryId());
            	  link.setTargetUserStoryId(savedLink.getTargetUserStoryId());}
            	  
                  if (!savedLink.getStatus().equals(link.getStatus())) {
                	  if (link.getStatus().equals("Open"))
                		    link.setResolvedOn(null);
                	  else{	  
                          link.setResolvedOn(new Date());}
                      }
                  if (PropertyValidator.isValid(savedLink.getWfStatus())) {
                      if (!savedLink.getWfStatus().equals(link.getWfStatus())) {

                          startJiraNotificationThread(link, savedLink, "dependency_statuschange_template", false);
                      }
                  }
                  if(link.getResponsible() != null || savedLink.getResponsible() != null){
                  if(link.getResponsible() == null || savedLink.getResponsible() == null
                          || !link.getResponsible().getId().equals(savedLink.getResponsible().getId())) {

                      startJiraNotificationThread(link, savedLink, "dependency_responsible_template", false);
                      if (PropertyValidator.isValid(savedLink.getResponsible()))
                      startJiraNotificationThread(link, savedLink, "dependency_old_responsible_template", true);
                  }
                  }
                  
                  link.setOriginItemId(savedLink.getOriginItemId());
                  link.setDuplicateOfId(savedLink.getDuplicateOfId());
                  link.setSessionBoardId(sessionBoardId);
                  if (savedLink.getCreatedBy() != null) {
                      link.setCreatedBy(
                      savedLink.getCreatedBy());
                  }
                  if (savedLink.getCreatedOn() != null) {
                      link.setCreatedOn(savedLink.getCreatedOn());
                  }
              }
              if(PropertyValidator.isValid(link.getAlmLinkId())) linkedAlmLinks = (List<ItemJiraDependency>)almSyncService.syncKendisAndAlmLink(link);
          }
      
          Item savedItem = itemRepository.findOne(item.getId());
          List<ItemLink> itemLinks = itemLinkRepository.save(item.getItemLinks());
          if(!PropertyValidator.isValid(savedItem.getItemLinks())) savedItem.setItemLinks(new ArrayList<ItemLink>());
          if(!savedItem.getItemLinks().contains(itemLinks.get(0)))
          savedItem.getItemLinks().addAll(itemLinks);
          if(PropertyValidator.isValid(item.getMetaMap())) {
              // Dates are written and read as epoch milliseconds
              Gson gson2 = new GsonBuilder()
                      .registerTypeAdapter(Date.class,
                              (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
                      .registerTypeAdapter(Date.class,
                              (JsonSerializer<Date>) (src, typeOfSrc, context) -> new JsonPrimitive(src.getTime())).create();
              HashMap<String, Object> metaMap = gson.fromJson(item.getMetaMap(),T);
              metaMap.put("saveLinks",itemLinks);
              savedItem.setMetaMap(gson2.toJson(metaMap));
          }
          savedItem.putLastUpdatedValue(Item.Actions.itemLink.name(),itemLinks.get(0));
          itemRepository.save(savedItem);

      	
       	if(Boolean.TRUE.equals(syncJira))
       		{User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser(); 
       	new Thread(new Runnable() {
                   public void run() {
                       try {
                           
                       if(!PropertyValidator.isValid(jDepId)) {
                       planService.createIssueLinkInJira2(inwardIssueId, outwardIssueId, linkType,almAccountId,
                       		syncId);	
                       List<String> targetJiraIds = new ArrayList<String>();
                       targetJiraIds.add(inwardIssueId); targetJiraIds.add(outwardIssueId);

                       List<Item> items = almSyncService.retrieveAndSaveJiraDependencies(
                               targetJiraIds, null, savedItem.getSessionBoards().get(0), syncId,"ADD",null
                       );
                       ItemLink updateLink = itemLinks.get(0);
                       if(PropertyValidator.isValid(items)) {

                           for (Item item : items) {
                               if(item.getId().equals(savedItem.getId()) && PropertyValidator.isValid(item.getJiraDependencies())) {
                                   for(ItemJiraDependency jD : item.getJiraDependencies()) {
                                       if(PropertyValidator.isValid(jD.getSourceItemId()) && PropertyValidator.isValid(jD.getTargetItemId())) {
                                           if((jD.getSourceItemId().equals(updateLink.getSourceItemId()) && jD.getTargetItemId().equals(updateLink.getTargetItemId())) ||
                                                   (jD.getTargetItemId().equals(updateLink.getSourceItemId()) && jD.getSourceItemId().equals(updateLink.getTargetItemId()) ) )  {
	                                                				  updateLink.setAlmLinkId(jD.getJiraDependencyId());
                                                   break;
	                                      }
                                       }
                                   }
	                                  customRepository.updateItemLinkOnAlmLinking(updateLink,"Jira");
                               }
                           }
                           JSONObject pushJson = new JSONObject();
                           ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                           String itemLink = ow.writeValueAsString(updateLink);
                           String itemsString  = ow.writeValueAsString(items);
                           pushJson.put("itemLink",itemLink);
                           pushJson.put("items",itemsString);
                           pushJson.put("metaMap",true);

                           if(PropertyValidator.isValid(requestId))
                           pushResponseRepository.save(new PushResponse(
                                   requestId,pushJson.toString(),true
                           ));
                       }
                       }

                     } catch (BradevanJiraException e) {
                			LOGGER.error("Error in /save/link. {}", StringUtils.getTraceString(e));
                			pushAlmError(e, savedItem, loggedInUser);
                		} catch (Exception e) {
                			LOGGER.error("Error in /save/link. {}", StringUtils.getTraceString(e));
                		}
                        }
                   }).start();
       	
       }

           userService.setOnboardingMeta("Create_Dependencies",true);
           response.put("itemLink",itemLinks.get(0));
           response.put("linkedAlmLinks",linkedAlmLinks);
           return new ResponseEntity<Object>(response, HttpStatus.OK);
      } catch(Exception e) {
       LOGGER.error(StringUtils.getTraceString(e));
       return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
   }
	
}

    @RequestMapping("/save/links")
@ResponseBody
public ResponseEntity<Object> saveLinks(@RequestBody String requestBody) {
	try {
		 Gson gson = new Gson();
		 Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
		 HashMap<String, Object> requestMap = gson.fromJson(requestBody,T);
		 String itemJson = (String) requestMap.get("item");
		 String syncId = (String) requestMap.get("syncId");
		 String requestId = (String) requestMap.get("requestId");
		 ObjectMapper mapper = new ObjectMapper();
		  mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		 Item item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
		 List<String> linkIdsBeingUpdated = (List<String>) requestMap.get("linkIds");
		 ArrayList<ItemLink> linksBeingUpdated = new ArrayList<>();
         SessionBoard sessionBoard = sessionBoardRepository.findById(item.getItemLinks().get(0).getSessionBoardId());
         Session session = sessionBoard.getSession();
         for (int i = 0; i < item.getItemLinks().size(); i++) {
             ItemLink link = item.getItemLinks().get(i);
             if (link.getId() == null) {
            		if(PropertyValidator.isValid(link.getWfStatus()) ){ 
                    if(link.getWfStatus().getCategory().equals("Done"))
           	  link.setResolvedOn(new Date());
                    else
                    link.setResolvedOn(null);
            		}
                  if(PropertyValidator.isValid(session.getDependencyPrefix())) {
                      link.setCustomId(Integer.valueOf(customRepository.getNextSeq(session.getId(), null, null)));
                      }
                  
                  try{
                      new Thread(new Runnable() {
         				
         				public void run() {
         					HashMap<String, Object> emailDataMap = new HashMap<String, Object>();
         					notificationService.createMeta(link, emailDataMap);
         					List<String> targetSprintTitle = (List<String>) emailDataMap.get("tSprintTitle");
         					List<String> targetTeamTitle= (List<String>) emailDataMap.get("tTeamTitle");
         					List<String> targetItemTitle= (List<String>) emailDataMap.get("tItemTitle");
         					List<String> tKey= (List<String>) emailDataMap.get("tKey");
         			        
         			        notificationService.emailOnDependencyCreation(link, emailDataMap,targetItemTitle.get(0),targetTeamTitle.get(0),targetSprintTitle.get(0),tKey.get(0));
         				}
         			}).start();

                  } catch (Exception ex) {
        			StringUtils.getTraceString(ex);
                  }
             }
             else{
             	if (linkIdsBeingUpdated != null)
                     linkIdsBeingUpdated.forEach((id) -> {

                         if (id.equals(link.getId()) ){
                         linksBeingUpdated.add(link);
                         return;}
                     });
             }
             
          }
          linksBeingUpdated.forEach((link) -> {
              ItemLink savedLink = itemLinkRepository.findOne(link.getId());
              if (!savedLink.getStatus().equals(link.getStatus())) {
            	  if (link.getStatus().equals("Open"))
            		    link.setResolvedOn(null);
            	  else
                      link.setResolvedOn(new Date());
                  }
          });

          Item savedItem = itemRepository.findOne(item.getId());
          JiraUtils.saveLinks(savedItem,item.getItemLinks(),syncId,requestId);
          List<ItemLink> itemLinks = itemLinkRepository.save(item.getItemLinks());
          if(!PropertyValidator.isValid(savedItem.getItemLinks())) savedItem.setItemLinks(new ArrayList<ItemLink>());
          savedItem.getItemLinks().addAll(itemLinks);
          if(PropertyValidator.isValid(item.getMetaMap())) {
              HashMap<String, Object> metaMap = gson.fromJson(item.getMetaMap(),T);
              metaMap.put("saveLinks",itemLinks);
              savedItem.setMetaMap(gson.toJson(metaMap));
          }
          savedItem.putLastUpdatedValue(Item.Actions.itemLinks.name(),itemLinks);
          itemRepository.save(savedItem);
          userService.setOnboardingMeta("Create_Dependencies",true);
          return new ResponseEntity<Object>(itemLinks, HttpStatus.OK);
      }catch(Exception e) {
	       LOGGER.error("request : /save/links");
	       LOGGER.error("requestrequestBody : " + requestBody);
	       LOGGER.error(StringUtils.getTraceString(e));
	       return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
      }
}

    @RequestMapping("/remove/link")
public ResponseEntity<Object> removeLink(@RequestBody Item item) {
	HashMap<String, Object> response = new HashMap<String, Object>();
	try {
	Item savedItem = itemRepository.findOne(item.getId());
	ItemLink linktodel = null;
	for(ItemLink il : savedItem.getItemLinks()) {
		if(PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(item.getItemLinks().get(0).getId())){
			linktodel = il;
		}
	}
    if(!PropertyValidator.isValid(linktodel))
    	linktodel = item.getItemLinks().get(0);
    else {
    	startJiraNotificationThread(linktodel, linktodel, "dependency_delete_template", false);
    	
    }
		
    List<ItemJiraDependency> linkedAlmLinks = null;
		linkedAlmLinks = JiraUtils.removeLink(linktodel,savedItem,item.getItemLinks().get(0).isRemoveAlmLink());
	customRepository.deleteItemLink(linktodel);
	savedItem.setMetaMap(item.getMetaMap());
	savedItem.getItemLinks().remove(linktodel);
    savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(),linktodel);
    itemRepository.save(savedItem);
    response.put("success",true);
    response.put("linkedAlmLinks",linkedAlmLinks);
    } catch(Exception e) {
	       return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);   	
     }
	return new ResponseEntity<Object>(response, HttpStatus.OK);
}

    @RequestMapping("/resetSequences")
public void resetSequences(@RequestBody String requestPayload){
	Gson g = new Gson();
	Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
	HashMap<String, Object> reqbody = g.fromJson(requestPayload, T);
	List<String> teamContainers = (ArrayList<String>)reqbody.get("teamContainers");
	List<TeamContainer> tcs = teamContainerRepository.findByIdIn(teamContainers);
	Double sequence = new Double(System.nanoTime()/100000);  
	for(TeamContainer tc :tcs) {
		sequence = sequence + 1000;
		tc.setSequence(sequence);
	}
	teamContainerRepository.save(tcs);
}

    @RequestMapping(value =  "/save/association")
    public Item saveAssociation(@RequestBody Item newItem) {

        final SecureUser secureUser = (SecureUser)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");


        Item savedItem = itemRepository.findOne(newItem.getId());

        if(savedItem.getPhoenixSequence() == null) {
           savedItem.setPhoenixSequence(savedItem.maxPhoenixSequence());
        }

        TeamContainer teamContainer = new TeamContainer();
        teamContainer.setId(newItem.getTeamContainers().get(0).getId());
        teamContainer.setContainer(newItem.getTeamContainers().get(0).getContainer());
        teamContainer.setTeam(newItem.getTeamContainers().get(0).getTeam());
        teamContainer.setSequence(newItem.getTeamContainers().get(0).getSequence());

        newItem.getTeamContainers().get(0).setIsActive(true);
        teamContainer.setIsActive(true);

        if(PropertyValidator.isValid(teamContainer.getId())) {
            TeamContainer savedTC = teamContainerRepository.findOne(teamContainer.getId());
            teamContainer.setOriginItemId(savedTC.getOriginItemId());
            teamContainer.setDuplicateOfId(savedTC.getDuplicateOfId());
        }

        teamContainer =  teamContainerRepository.save(teamContainer);


        String sessionId = newItem.getSessionBoards().get(0).getId();
       SessionBoard sessionBoard  =  sessionBoardRepository.findOne(sessionId);


        if(!PropertyValidator.isValid(savedItem.getTeamContainers())) {
            savedItem.setTeamContainers(new ArrayList<>());
        }

        if(!PropertyValidator.isValid( newItem.getTeamContainers().get(0).getId())) {
            savedItem.getTeamContainers().add(teamContainer);
        } else {
            int index = savedItem.getTeamContainers().indexOf(teamContainer);

            if(index > -1) {
                savedItem.putLastUpdatedValue("oldContainer", savedItem.getTeamContainers().get(index).getContainer());
                savedItem.putLastUpdatedValue("oldTeam",  savedItem.getTeamContainers().get(index).getTeam());

                savedItem.setTeam( savedItem.getTeamContainers().get(index).getTeam());
                savedItem.setContainer( savedItem.getTeamContainers().get(index).getContainer());

                savedItem.getTeamContainers().get(index).setContainer(newItem.getTeamContainers().get(0).getContainer());
                savedItem.getTeamContainers().get(index).setTeam(newItem.getTeamContainers().get(0).getTeam());
                savedItem.getTeamContainers().get(index).setSequence(newItem.getTeamContainers().get(0).getSequence());
                savedItem.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
            }

        }

        if("nexus".equals(sessionBoard.getSession().getSessionType())) {
            savedItem.getTeamContainers().clear();
            savedItem.getTeamContainers().add(teamContainer);
        }

        savedItem.setMetaMap(newItem.getMetaMap());

        savedItem = itemRepository.save(savedItem);
        final Item requestItem = newItem;
        final Item itemToSync = savedItem;

        Gson gson = new Gson();
        Type T = new TypeToken<HashMap<String, Object>>(){}.getType();
        HashMap<String, String> paramMap =  gson.fromJson(newItem.getMetaMap(), T);

        boolean  kendisOnly = true;

        final TeamContainer finalTc = teamContainer;


        final String eventType = paramMap.get("event");
        if( PropertyValidator.isValid(sessionBoard.getSession().getAlmEnabled()) && sessionBoard.getSession().getAlmEnabled() && PropertyValidator.isValid(savedItem.getJiraProjectKey())) {

        new Thread(new Runnable() {
            @Override
            public void run() {


                String sessionId = requestItem.getSessionBoards().get(0).getId();

                if(PropertyValidator.isValid(eventType) && eventType.equals("CrossCellSort")) {
                    planService.updateOnDragDrop(itemToSync, null, sessionId, loggedInUser, finalTc, true, null,  null );
                } else {
                    planService.updateOnDragDrop(itemToSync, null, sessionId, loggedInUser, finalTc, false, null,  null );

                }
            }

        }).start();

            kendisOnly = false;

        }


        if(kendisOnly) {
            if (PropertyValidator.isValid(eventType) && eventType.equals("CrossCellSort")) {
                planService.updateChildrenInTcs(sessionBoard, finalTc);
            }
        }


        return itemRepository.findOne(newItem.getId());

    }

    @RequestMapping(value =  "/remove/association")
    public Item removeAssociation(@RequestBody Item item) {

        final SecureUser secureUser = (SecureUser)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");


        final TeamContainer teamContainer = teamContainerRepository.findOne(item.getTeamContainers().get(0).getId());

        Item savedItem = null;
        if(PropertyValidator.isValid(item.getType()) && item.getType().equals("Feature")) {

                List<TeamContainer>  tms = new ArrayList<>();
                tms.add(teamContainer);

                List<Item>  userstories = itemRepository.findByTypeAndParentAndTeamContainersIn(Item.USER_STORY, item, tms);


                for(Item us :  userstories) {
                    List<TeamContainer>  tmpUSTCs = new ArrayList<>();
                    List<TeamContainer>  usTCs = us.getTeamContainers();
                    for(int i=0; i< usTCs.size(); i++) {
                        TeamContainer usTC = usTCs.get(i);
                        us.getTeamContainers().remove(teamContainer);

                        if ( usTC.getId().equals(teamContainer.getId())) {
                            tmpUSTCs.add(usTC);
                        }
                    }

                    us.getTeamContainers().removeAll(tmpUSTCs);
                }

               final List<Item> savedStories = itemRepository.save(userstories);

               List<ItemLink> itemLinks = null;
                itemLinks = itemLinkRepository.findBySourceTeamContainerIdOrTargetTeamContainerId(teamContainer.getId(), teamContainer.getId());
                KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
                List<Item> itemsNeedToUpdated = itemRepository.findByItemLinksIn(itemLinks);

                if(PropertyValidator.isValid((itemsNeedToUpdated))) {
                    for (Item linkedItem : itemsNeedToUpdated) {

                        linkedItem.getItemLinks().removeAll(itemLinks);

                    }


                    itemRepository.save(itemsNeedToUpdated);
                }


                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        planService.moveItemsToBacklogInJira(savedStories, teamContainer, loggedInUser);
                    }

                }).start();



            } else if (PropertyValidator.isValid(item.getType()) && item.getType().equals(Item.USER_STORY)) {

                List<ItemLink> itemLinks = null;
                savedItem = itemRepository.findOne(item.getId());

                itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());

                if(PropertyValidator.isValid(itemLinks)) {
                    List<Item> linkedItems = itemRepository.findByItemLinksIn(itemLinks);

                    if (PropertyValidator.isValid(linkedItems)) {

                        for (Item linkedItem : linkedItems) {

                            linkedItem.getItemLinks().removeAll(itemLinks);

                        }

                        itemRepository.save(linkedItems);

                    }
                }

                if(PropertyValidator.isValid(savedItem.getJiraId())) {
                    final List<Item> items = new ArrayList<>();
                    items.add(savedItem);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            planService.moveItemsToBacklogInJira(items, teamContainer, loggedInUser);
                        }

                    }).start();

                }

            }

        savedItem = itemRepository.findOne(item.getId());
        savedItem.setMetaMap(item.getMetaMap());

        List<TeamContainer>  tmpTCs = new ArrayList<>();
        for (TeamContainer itmTC : savedItem.getTeamContainers()) {
            if (itmTC.getId().equals(teamContainer.getId())) {
                tmpTCs.add(itmTC);
            }

        }

        savedItem.getTeamContainers().removeAll(tmpTCs);


        String itemMetaMap = item.getMetaMap();
        savedItem = itemRepository.save(savedItem);
        savedItem.setMetaMap(itemMetaMap);

        return  savedItem;
    }

    @RequestMapping(value =  "/containers")
    public List<Container> getContainers() {

        return containerRepository.findAll();

    }

    @RequestMapping(value =  "/save/container")
    public Container saveContainers(@RequestBody Container container) {

        return containerRepository.save(container);

    }

    @RequestMapping(value = "/container/{id}")
    public Container getContainer(@PathVariable("id") String id) {
        return containerRepository.findOne(id);
    }

    @RequestMapping(value =  "/teams")
    public List<Team> getTeams() {
        return teamRepository.findAll();

    }

    @RequestMapping(value = "/team/{id}")
    public Team getTeam(@PathVariable("id") String id) {
        return teamRepository.findOne(id);

    }

	/**
	 * Seeds the default data for a tenant: a default workspace, group, three roles, workflow with
	 * statuses, state scheme with states, three issue types, and optionally a Jira Connect
	 * account. A tenant value is stamped on each record only when PropertyValidator accepts it;
	 * otherwise the records are saved without a tenant. A null user skips the admin access role
	 * and the final user update but still creates everything else.
	 */
	private void createDefaultData(User user, String tenant) {
		WorkSpace defaultWorkSpace = new WorkSpace();
		defaultWorkSpace.setTitle("Default Collection");
		defaultWorkSpace.setDefault(true);
		if (PropertyValidator.isValid(tenant)) {
			defaultWorkSpace.setTenant(tenant);
		}
		// The saved instance is kept because the admin access role below must reference the
		// persisted workspace.
		defaultWorkSpace = workSpaceRepository.save(defaultWorkSpace);

		Group group = new Group();
		group.setTitle("Default Group");
		if (PropertyValidator.isValid(tenant)) {
			group.setTenant(tenant);
		}
		groupRepository.save(group);

		// Admin gets no restriction set, so it is the only default role with nothing restricted.
		Role adminRole = new Role();
		adminRole.setTitle("Admin");
		if (PropertyValidator.isValid(tenant)) {
			adminRole.setTenant(tenant);
		}

		Role userRole = new Role();
		userRole.setTitle("User");

		// The User role is restricted on exactly these five session-related permissions.
		Set<String> userRestrictions = new HashSet<String>();
		userRestrictions.add(EnumPermission.CREATE_SESSION.getCode());
		userRestrictions.add(EnumPermission.EDIT_SESSION.getCode());
		userRestrictions.add(EnumPermission.DELETE_SESSION.getCode());
		userRestrictions.add(EnumPermission.STATE_UPDATE.getCode());
		userRestrictions.add(EnumPermission.LOCK_SESSION.getCode());
		userRole.setRestrictions(userRestrictions);

		if (PropertyValidator.isValid(tenant)) {
			userRole.setTenant(tenant);
		}

		Role readOnlyRole = new Role();
		readOnlyRole.setTitle("Read-Only");
		if (PropertyValidator.isValid(tenant)) {
			readOnlyRole.setTenant(tenant);
		}
		// Read-Only restricts every EnumPermission code, so any constant added to the enum is
		// restricted for this role automatically.
		Set<String> readOnlyRestrictions = new HashSet<String>();
		List<EnumPermission> permissions = Arrays.asList(EnumPermission.values());
		for (EnumPermission enumPermission : permissions) {
			readOnlyRestrictions.add(enumPermission.getCode());
		}
		readOnlyRole.setRestrictions(readOnlyRestrictions);

		List<Role> defaultRoles = new ArrayList<Role>();

		defaultRoles.add(adminRole);
		defaultRoles.add(userRole);
		defaultRoles.add(readOnlyRole);

		// The roles are saved here, before the access role further down links adminRole.
		roleRepository.save(defaultRoles);

		if (PropertyValidator.isValid(user)) {
			WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
			accessRole.setWorkSpace(defaultWorkSpace);
			accessRole.setUser(user);
			if (PropertyValidator.isValid(tenant)) {
				accessRole.setTenant(tenant);
			}

			List<Role> roles = new ArrayList<Role>();
			roles.add(adminRole);
			accessRole.setRoles(roles);

			workSpaceAccessRoleRepository.save(accessRole);
		}

		workSpaceTypeService.createDefaultWorkSpaceType();

		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Workflow");
		defaultScheme.setDefault(true);
		if (PropertyValidator.isValid(tenant)) {
			defaultScheme.setTenant(tenant);
		}
		defaultScheme = workFlowRepository.save(defaultScheme);

		for (EnumStatusCategory category : EnumStatusCategory.values()) {
			if (category.getCode().equals("ToDo")) {
				Status status1 = new Status();
				status1.setTitle("Open");
				status1.setCategory(category.getCode());
				status1.setColor("#f2930c");
				status1.setWorkFlow(defaultScheme);
				if (PropertyValidator.isValid(tenant)) {
					status1.setTenant(tenant);
				}

				List<Status> statuses = new ArrayList<Status>();
				statuses.add(status1);

				statusRepository.save(statuses);
			} else if (category.getCode().equals("InProgress")) {
				Status status4 = new Status();
				status4.setTitle("In Progress");
				status4.setCategory(category.getCode());
				status4.setColor("#6498d8");
				status4.setWorkFlow(defaultScheme);

				if (PropertyValidator.isValid(tenant)) {
					status4.setTenant(tenant);
				}

				statusRepository.save(status4);
			} else if (category.getCode().equals("Done")) {
				Status status7 = new Status();
				status7.setTitle("Done");
				status7.setCategory(category.getCode());
				status7.setColor("#00BEA0");
				status7.setWorkFlow(defaultScheme);

				if (PropertyValidator.isValid(tenant)) {
					status7.setTenant(tenant);
				}

				List<Status> statuses = new ArrayList<Status>();
				statuses.add(status7);
				statusRepository.save(statuses);
			}
		}

		tfSservice.createDefaultDependencyWorkflow();

		StateScheme defaulStatetScheme = new StateScheme();
		defaulStatetScheme.setTitle("Default State Scheme");
		defaulStatetScheme.setDefault(true);
		if (PropertyValidator.isValid(tenant)) {
			defaulStatetScheme.setTenant(tenant);
		}
		// The scheme and each category are saved first because every State below references the
		// persisted instances.
		defaulStatetScheme = stateSchemeRepository.save(defaulStatetScheme);

		StateCategory stateCategory0 = new StateCategory();
		stateCategory0.setTitle("Misc.");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory0.setTenant(tenant);
		}
		stateCategory0 = stateCategoryRepository.save(stateCategory0);

		State state0 = new State();
		state0.setTitle("Draft");
		state0.setActionNarrative("Draft");
		state0.setDoneNarrative("Draft");
		state0.setCategory(stateCategory0);
		// Sequences run 0 to 3 in the order Draft, Planning, Tracking, Close.
		state0.setSequence(0);
		state0.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state0.setTenant(tenant);
		}
		stateRepository.save(state0);

		StateCategory stateCategory1 = new StateCategory();
		stateCategory1.setTitle("Planning");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory1.setTenant(tenant);
		}
		stateCategory1 = stateCategoryRepository.save(stateCategory1);

		State state1 = new State();
		state1.setTitle("Planning");
		state1.setActionNarrative("Start Planning");
		state1.setDoneNarrative("Planned");
		state1.setCategory(stateCategory1);
		state1.setSequence(1);
		state1.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state1.setTenant(tenant);
		}
		stateRepository.save(state1);

		StateCategory stateCategory2 = new StateCategory();
		stateCategory2.setTitle("Execution");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory2.setTenant(tenant);
		}
		stateCategory2 = stateCategoryRepository.save(stateCategory2);

		State state2 = new State();
		state2.setTitle("Tracking");
		state2.setActionNarrative("Start Tracking");
		state2.setDoneNarrative("Tracked");
		state2.setSequence(2);
		state2.setCategory(stateCategory2);
		state2.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state2.setTenant(tenant);
		}
		stateRepository.save(state2);

		StateCategory stateCategory3 = new StateCategory();
		stateCategory3.setTitle("Done");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory3.setTenant(tenant);
		}
		stateCategory3 = stateCategoryRepository.save(stateCategory3);

		State state3 = new State();
		state3.setTitle("Close");
		state3.setActionNarrative("Close");
		state3.setDoneNarrative("Closed");
		state3.setCategory(stateCategory3);
		state3.setSequence(3);
		// Close is the only default state marked final.
		state3.setIsFinal(true);
		state3.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state3.setTenant(tenant);
		}
		stateRepository.save(state3);

		// The issue types are built with a null first argument and saved together in one call.
		IssueType Enabler = new IssueType(null, "Enabler", "#fbf1d8");
		Enabler.setColorUpdated(true);
		if (PropertyValidator.isValid(tenant)) {
			Enabler.setTenant(tenant);
		}

		IssueType risk = new IssueType(null, "Risk", "#fde9e9");
		risk.setColorUpdated(true);
		if (PropertyValidator.isValid(tenant)) {
			risk.setTenant(tenant);
		}
		IssueType goal = new IssueType(null, "Goal", "#e9f7ef");
		goal.setColorUpdated(true);
		if (PropertyValidator.isValid(tenant)) {
			goal.setTenant(tenant);
		}

		List<IssueType> issueTypes = new ArrayList<IssueType>();
		issueTypes.add(Enabler);
		issueTypes.add(risk);
		issueTypes.add(goal);

		issueTypeRepository.save(issueTypes);

		// A blank Config row is added only when the table has none, so running this again adds no
		// second row.
		List<Config> dbConfigs = configRepository.findAll();
		if (!PropertyValidator.isValid(dbConfigs)) {
			Config appConfigSetting = new Config();
			configRepository.save(appConfigSetting);
		}
		AlmAccount almAccount = null;
		// The Jira Connect account is looked up by the current company prefix, and an AlmAccount
		// is stored only when one is found.
		JiraConnectVO connectVO = almSyncService
				.getConnectAccountByCompanyPrefix(UserContextUtil.getUserContext().getCurrentCompanyPrefix());
		if (PropertyValidator.isValid(connectVO)) {
			almAccount = new AlmAccount("jira", "Jira Connect", connectVO.getJiraHostUrl(), null, null, null, null,
					null, connectVO.getId(), true, null);
			almAccount = almAccountRepository.save(almAccount);
		}

		// The user is replaced by the result of setSyncDefaultData(user, false) before it is
		// saved.
		if (PropertyValidator.isValid(user)) {
			user = setSyncDefaultData(user, false);
			userRepository.save(user);
		}
	}

	/**
	 * Get all parent boards of the workspaces the current user can access
	 *
	 * @return ResponseEntity<Object>
	 */
	@RequestMapping(value = { "/board-list/{id}" })
	public @ResponseBody ResponseEntity<Object> getAllOtherBoards(@PathVariable String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// The principal must be a SecureUser; the user is read from its context map under the key
		// "user".
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		Set<WorkSpace> workSpaces = new HashSet<WorkSpace>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
		// Admins and super-admins see every workspace whose isModule is false or null, whatever
		// their access roles say. The access roles built in this loop are only held in memory and
		// never saved.
		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
			workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
			WorkSpaceAccessRole accessRole;
			for (WorkSpace workSpace : workSpaces) {
				accessRole = new WorkSpaceAccessRole();
				accessRole.setWorkSpace(workSpace);
				accessRole.setUser(user);
				workSpaceAccessRoles.add(accessRole);
			}
		} else {
			// Other users see only workspaces reached through their access roles; roles without a
			// workspace are skipped. The set collapses a workspace reached through several roles
			// into one entry.
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
				}
			}

		}
		List<Session> sessions = new ArrayList<>();
		List<SessionBoard> parentBoards = new ArrayList<>();

		// With no workspaces, both queries are skipped and allBoards is an empty list.
		if (PropertyValidator.isValid(workSpaces)) {
			sessions = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
			// Only top-level boards, those with no parent board, are returned, newest first.
			parentBoards = sessionBoardRepository
					.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
		}

		responseJson.put("allBoards", parentBoards);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/all-teams", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getAllTeams() {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("companyTeams", teamRepository.findAll());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = { "/accessableBoards1" }, method = { RequestMethod.POST })
	public @ResponseBody ResponseEntity<Object> getAllAccessableBoards1(@RequestBody Map<String, Object> request) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		// Each value is cast straight to its type, so a value of another JSON type throws
		// ClassCastException. A missing key gives null, which Boolean.TRUE.equals treats as false.
		String almAccountId = (String) request.get("almAccountId");
		List<String> projectKeys = (List<String>) request.get("projectKeys");
		Boolean jiraSynapseRTEnabled = (Boolean) request.get("jiraSynapseRTEnabled");
		Boolean almEnabled = (Boolean) request.get("almEnabled");

		// Jira is contacted only when almEnabled is true and the account resolves. In every other
		// case the response holds only allBoards and allIssueTypes.
		if (Boolean.TRUE.equals(almEnabled)) {
			AlmAccount almAccount = AlmUtils.getALMAcount(almAccountId, almAccountRepository);

			HashMap<String, List<JiraIssueType>> itemTypes = new HashMap<>();
			if (PropertyValidator.isValid(almAccount)) {
				try {

					fetchJiraIssueTypes(almAccountId, projectKeys, responseJson);
					// With SynapseRT enabled, one synthetic "synapseRT" link type replaces the
					// link types that would otherwise be fetched from Jira.
					if (Boolean.TRUE.equals(jiraSynapseRTEnabled)) {
						JiraIssueLinkType synapseRTChildsLinkType = new JiraIssueLinkType("synapseRT", "",
								"SynapseRT (Parent-Child)", "synapseRT", "synapseRT", "synapseRT");
						synapseRTChildsLinkType.setId("synapseRT");
						List<JiraIssueLinkType> synapseRTChildsLinkTypes = new ArrayList<>();
						synapseRTChildsLinkTypes.add(synapseRTChildsLinkType);
						responseJson.put("itemLinkTypes", synapseRTChildsLinkTypes);
					} else {
						responseJson.put("itemLinkTypes",
								almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
					}
					responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));
				} catch (BradevanJiraException vJe) {

					// On a Jira error, the response is a 400 that still carries every key the
					// client reads: empty lists, an empty itemTypes map, the ALM error, the local
					// issue types and all teams.
					responseJson.put("itemLinkTypes", new ArrayList<>());
					responseJson.put("jiraFields", new ArrayList<>());

					responseJson.put("itemTypes", itemTypes);
					responseJson.put("error", vJe.getAlmError());
					responseJson.put("allBoards", new ArrayList<>());

					List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();

					responseJson.put("allIssueTypes", allIssueTypes);

					responseJson.put("companyTeams", teamRepository.findAll());
					return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
				}
			}
		}
		// allBoards is always an empty list on this path. Unlike the error response, it includes
		// no companyTeams.
		responseJson.put("allBoards", new ArrayList<>());

		List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();

		responseJson.put("allIssueTypes", allIssueTypes);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/accessableBoards/{id}")
	@ResponseBody
	public ResponseEntity<Object> getAllAccessableBoards(@PathVariable String id) {
		HashMap<String, Object> responseJson = new HashMap<>();

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		Set<WorkSpace> workSpaces = new HashSet<>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();

		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
			workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
			for (WorkSpace workSpace : workSpaces) {
				WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
				accessRole.setWorkSpace(workSpace);
				accessRole.setUser(user);
				workSpaceAccessRoles.add(accessRole);
			}
		} else {
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace()))
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
			}
		}

		List<Session> sessions = new ArrayList<>();
		List<SessionBoard> parentBoards = new ArrayList<>();
		if (PropertyValidator.isValid(workSpaces)) {
			sessions = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
			parentBoards = sessionBoardRepository.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
		}

		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);

		if (sessionBoard.getSession().getAlmEnabled()) {

			AlmAccount almAcc = AlmUtils.getALMAcount(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId(), almAccountRepository);
			AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(user, almAcc);
			if (PropertyValidator.isValid(taggedAlmAccount)) {
				almAcc = taggedAlmAccount;
			} else {
				almAcc.setIsTaggedUser(true);
			}

			HashMap<String, List<JiraIssueType>> itemTypes = new HashMap<String, List<JiraIssueType>>();
			if (PropertyValidator.isValid(almAcc)) {
				try {
					List<String> projectKeys = new ArrayList<>();
					if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings())) {
						for (com.bradevan.safe.persistence.entity.BacklogMapping featureMapObj : sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings()) {
							if (PropertyValidator.isValid(featureMapObj.getProjectKey())) {
								projectKeys.add(featureMapObj.getProjectKey());
							}
						}
					}

					if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings())) {
						for (com.bradevan.safe.persistence.entity.BacklogMapping featureMapObj : sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings()) {
							if (PropertyValidator.isValid(featureMapObj.getProjectKeys())) {
								projectKeys.addAll(featureMapObj.getProjectKeys());
							}
						}
					}
					fetchJiraIssueTypes(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId(), projectKeys, responseJson);

					if (Boolean.TRUE.equals(sessionBoard.getSession().getJiraSynapseRTEnabled())) {
						JiraIssueLinkType synapseRTChildsLinkType = new JiraIssueLinkType("synapseRT", "", "SynapseRT (Parent-Child)", "synapseRT", "synapseRT", "synapseRT");
						synapseRTChildsLinkType.setId("synapseRT");
						List<JiraIssueLinkType> synapseRTChildsLinkTypes = new ArrayList<>();
						synapseRTChildsLinkTypes.add(synapseRTChildsLinkType);
						responseJson.put("itemLinkTypes", synapseRTChildsLinkTypes);
					} else {
						responseJson.put("itemLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAcc, false));
					}
					responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAcc, false));
				} catch (BradevanJiraException vJe) {
					responseJson.put("itemLinkTypes", new ArrayList<>());
					responseJson.put("jiraFields", new ArrayList<>());
					responseJson.put("itemTypes", itemTypes);
					responseJson.put("error", vJe.getAlmError());

					return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
				}
			}
		}

		responseJson.put("allBoards", parentBoards);
		List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
		responseJson.put("allIssueTypes", allIssueTypes);

		responseJson.put("companyTeams", teamRepository.findAll());
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards-workspaces", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getBoardsWorkspaces(@RequestBody HashMap<String, Object> requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****getBoards**** -----> /plan/boards-workspaces   START");
			responseJson = planService.getUserWorkSpaces(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error("*****getBoards**** -----> /plan/boards-workspaces -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		LOGGER.debug("*****getBoards**** -----> /plan/boards-workspaces   END");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getBoards(@RequestBody HashMap<String, Object> requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****getBoards**** -----> /plan/boards   START");
			responseJson = planService.getBoards(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error("*****getBoards**** -----> /plan/boards -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		LOGGER.debug("*****getBoards**** -----> /plan/boards   END");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards-states")
	@ResponseBody
	public ResponseEntity<Object> getBoardsStates() {

		HashMap<String, Object> responseJson = new HashMap<>();

		StateScheme scheme = getDefaultStateScheme();
		scheme.setStates(stateRepository.findByStateScheme(scheme));

		responseJson.put("stateSchemes", scheme);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards-meta")
	@ResponseBody
	public ResponseEntity<Object> getBoardsMetaNew() {

		HashMap<String, Object> responseJson = new HashMap<>();

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		List<Team> teams = teamRepository.findAll();

		List<WorkFlow> statusSchemes = customRepository.findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven("General");
		if (!PropertyValidator.isValid(statusSchemes)) {
			statusSchemes = new ArrayList<>();
			statusSchemes.add(getDefaultWorkFlow());
		}

		List<WorkFlow> dependencyStatusSchemes = workFlowRepository.findAllByWorkflowType("Dependency");
		if (!PropertyValidator.isValid(dependencyStatusSchemes)) {
			dependencyStatusSchemes.add(tfSservice.createDefaultDependencyWorkflow());
		}

		User userObject = userRepository.findOne(user.getId());
		if (userObject.getSkipTutorial() == null) {
			userObject.setSkipTutorial(1);
			user.setSkipTutorial(userObject.getSkipTutorial());
			userRepository.save(userObject);
			responseJson.put("skipTutorial", userObject.getSkipTutorial());
		}

		responseJson.put("teams", teams);
		responseJson.put("statusSchemes", statusSchemes);
		responseJson.put("dependencyStatusSchemes", dependencyStatusSchemes);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards/meta")
	@ResponseBody
	public ResponseEntity<Object> getBoardsMeta() {

		HashMap<String, Object> responseJson = new HashMap<>();

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		List<Team> teams = teamRepository.findAll();

		List<WorkFlow> statusSchemes = customRepository.findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven("General");
		if (!PropertyValidator.isValid(statusSchemes)) {
			statusSchemes = new ArrayList<>();
			statusSchemes.add(getDefaultWorkFlow());
		}

		List<WorkFlow> dependencyStatusSchemes = workFlowRepository.findAllByWorkflowType("Dependency");
		if (!PropertyValidator.isValid(dependencyStatusSchemes)) {
			dependencyStatusSchemes.add(tfSservice.createDefaultDependencyWorkflow());
		}

		User userObject = userRepository.findOne(user.getId());
		if (userObject.getSkipTutorial() == null) {
			userObject.setSkipTutorial(1);
			user.setSkipTutorial(userObject.getSkipTutorial());
			userRepository.save(userObject);
			responseJson.put("skipTutorial", userObject.getSkipTutorial());
		}

		List<WorkSpace> workSpaces = new ArrayList<>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
			workSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
		} else {
			if (!PropertyValidator.isValid(user.getGroups())) {
				user.setGroups(new HashSet<>());
			}
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				WorkSpace workspace = workSpaceAccessRole.getWorkSpace();
				if (PropertyValidator.isValid(workspace) && (workspace.getLevel() == null || workspace.getLevel() == -1)) {
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
				}
			}
		}

		StateScheme scheme = getDefaultStateScheme();
		scheme.setStates(stateRepository.findByStateScheme(scheme));

		responseJson.put("teams", teams);
		responseJson.put("workSpaces", workSpaces);
		responseJson.put("stateSchemes", scheme);
		responseJson.put("statusSchemes", statusSchemes);
		responseJson.put("dependencyStatusSchemes", dependencyStatusSchemes);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/apply/changes")
	public void applyChangesToJiraItem() {
		webHookSyncService.retrieveAllUnMappedData();
	}

	@RequestMapping(value = "/save/session")
	public SessionBoard saveBoard(@RequestBody SessionBoardVo sBVo) {
		saveSessionBoard(sBVo);
		return null;
	}

	@RequestMapping(value = "/create/session")
	public SessionBoard createSessionboardForTesting(@RequestBody SessionBoardVo sBVo) {
		return saveSessionBoard(sBVo);
	}

    @RequestMapping("/save/session_temp")
    public SessionBoard saveBoardTemp(@RequestBody SessionBoard sessionBoard) {
	sessionBoard.setContainers(containerRepository.save(sessionBoard.getContainers()));
	if (!PropertyValidator.isValid(sessionBoard.getId())) {
	    State draftState = stateRepository.findByTitle("Draft");
	    sessionBoard.setState(draftState);
	    sessionBoard.setCreationDate(new Date());
	}
	Session sessionWrapper = new Session();
	sessionWrapper = sessionBoard.getSession();
	//set default state scheme
	sessionWrapper.setStateScheme(getDefaultStateScheme());
	sessionWrapper.setLoadOldObjectivesView(false);
	sessionWrapper.setAutoFillStartEndDate(true);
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
		sessionWrapper.setStartDate(smallestDate);
	    }
	    if (PropertyValidator.isValid(largestDate)) {
		sessionWrapper.setEndDate(largestDate);
	    }
	}
        if(!PropertyValidator.isValid(sessionBoard.getSession().getId())){
            sessionWrapper.setDisabledForDashboardListing(false);
            sessionWrapper.setHideMilestonesBar(Boolean.FALSE);
        }
        sessionWrapper.setLoadNewStructureMilestones(true);
	if (PropertyValidator.isValid(sessionBoard.getAlmAccount())) {
	    AlmAccount almAccount = sessionBoard.getAlmAccount();
	    if (almAccount.getType().equals("tfs")) {
		TFSAlmConfigurations almConfiguration = new TFSAlmConfigurations();
		almConfiguration.setAlmAccount(sessionBoard.getAlmAccount());
		almConfiguration = tfsAlmConfigurationsRepository.save(almConfiguration);
		sessionWrapper.setTfsAlmConfigurations(almConfiguration);
		sessionWrapper.setAlmEnabled(true);
	    } else {
		AlmConfigurations almConfiguration = new AlmConfigurations();
		almConfiguration.setAlmAccount(sessionBoard.getAlmAccount());
		almConfiguration = almConfigurationsRepository.save(almConfiguration);
		List<AlmConfigurations> almConfigs = new ArrayList<>();
		almConfigs.add(almConfiguration);
		sessionWrapper.setAlmConfigurations(almConfigs);
		sessionWrapper.setAlmEnabled(true);
		String originUrl = null;;
		Boolean isLocalDeployment = new Boolean(env.getProperty("isLocalDeployment"));
		if(isLocalDeployment) {
		    originUrl = sessionBoard.getKendisBaseUrl();
		} else {
		    originUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
		}
		try {
		    /**
		     * Create Webhook in ALM
		     */
		    //JIRA may be connected via JIRA Connect, in which case no webhook is created
		    if (!sessionBoard.getAlmAccount().isUsingJiraConnect()) { 
			AlmAccount almAcc = AlmUtils.getALMAcount(sessionBoard.getAlmAccount().getId(), almAccountRepository);
    		    	WebhookResponseVO webhookObj = webHookSyncService.checkJiraWebhookExist(sessionBoard.getAlmAccount().getId(), almAcc, originUrl);
    			if(!PropertyValidator.isValid(webhookObj)) {
    			    try {
    				String webhook = webHookSyncService.createWebhook(originUrl + "/webhook", almAcc);
    				Gson gson = new Gson();
    				TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
    				if(!PropertyValidator.isValid(webhook)) {
    				    String errMsg = "Could not create webhook.";
    				    if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && almAcc.getJiraOauthToken().isCloud()) {
    					errMsg = "Could not create webhook for jira oauth cloud alm account.";
    				    }
    				    AlmError almError = new AlmError();
    				    almError.setAlmErrorMessage(errMsg);
    				    almError.setHttpErrorCode(500);
    				    throw new BradevanJiraException(401, errMsg, almError);
    				}
    				HashMap<String,String> paramMap = gson.fromJson(webhook, T.getType());
    				String jiraWebhookURL = paramMap.get("self");
    				sessionBoard.getAlmAccount().setWebhookURL(jiraWebhookURL);
    				almAcc.setWebhookURL(jiraWebhookURL);
    				//Saving the webhook URL in the AlmAccount
    				customRepositoryImpl.updateAlmAccountWebhookURL(almAcc.getId(), jiraWebhookURL);
    			    }catch(BradevanJiraException e) {
    				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    				User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
    				//Logging and saving the error
    				LOGGER.error("FAILED: Creating Webhook. "+e.getMessage() + "\n "+e.getAlmError());
    				almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(null, sessionBoard.getId(), user, e, false));
    			    }
    			}
		    }
		}catch(BradevanJiraException e) {
		    LOGGER.error(StringUtils.getTraceString(e));
		}
	    }
	}
	sessionRepository.save(sessionWrapper);
	sessionBoard.setSession(sessionWrapper);
	sessionBoard = sessionBoardRepository.save(sessionBoard);
	customRepository.updateActiveSessionBoard(sessionBoard.getSession().getId(), sessionBoard.getId());
	userService.setOnboardingMeta("Create_Board", true);
	Map<String, Object> vars = new HashMap<>();
	vars.put("board_created", 1);
	IntercommUtils.post(UserContextUtil.getUserContext().getLoggedInUser().getUserName(), vars);
	return sessionBoard;
    }

    private String getHttpScheme(){
        if(env.getProperty("redirect.from.http.server.port") != null){
	    return "https";
	} else {
	    return "http";
	}
    }

    @RequestMapping("/session/status")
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

    @RequestMapping("/move/{sessionId}/{collectionId}")
    public ResponseEntity<Object> moveBoard(@PathVariable("sessionId") String sessionId, @PathVariable("collectionId") String collectionId) {
	HashMap<String, Object> responseJson = new HashMap<String, Object>();
	Session session = sessionRepository.findOne(sessionId);
	WorkSpace workSpace = workSpaceRepository.findOne(collectionId);
	if (PropertyValidator.isValid(workSpace)) {
	    session.setWorkSpace(workSpace);
	    sessionRepository.save(session);
	    responseJson.put("success", "true");
	} else {
	    responseJson.put("success", "false");
	}
	return new ResponseEntity<Object>((Object) responseJson, HttpStatus.OK);
    }

    @RequestMapping("/remove/board/{id}")
    public void removeBoard(@PathVariable("id") String id) {
	customRepository.setArchive(id, true, Session.class);
    }

    @RequestMapping("/archive/board/{id}/{archive}")
    public ResponseEntity<Object> archiveBoard(@PathVariable("id") String id, @PathVariable("archive") boolean archive) {
	if (archive) {
	    customRepository.setRowStatus(id, 1, Session.class);
	} else {
	    customRepository.setRowStatus(id, 0, Session.class);
	}
	return new ResponseEntity<Object>((Object) id, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/export/{id}/{type}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> exportBoard(@PathVariable("id") String id, @PathVariable("type") String type, @RequestBody Map<String, String> param) {
	Thread t = new Thread(() -> {
	    SessionBoard board = sessionBoardRepository.findOne(id);
	    String syncId = param.get("syncId");
	    try {
		String extension = "xls";
		int exportType = 1;
		if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
		    extension = "csv";
		    exportType = 0;
		}
		String cleanedSessionTitle = AlmUtils.cleanText(board.getSession().getTitle());
		String csvHeader = "Position,Key,Summary,Story Points,Due Date,Status,Created by,Created on,Updated by,Updated on,Type,Card Type,Parent Key,Parent Title,Session Board,Sprints,Teams,Linked Items,Wsjf Score";
		if (param.containsKey("servicenowHeader")) {
		    csvHeader = param.get("servicenowHeader");
		    cleanedSessionTitle += "_(importable)";
		}
		String filePath = exportService.exportBoardData(id, board, exportType, csvHeader);
		KendisUtils.downloadExportFile(syncId, filePath, cleanedSessionTitle + "." + extension, pushResponseRepository);
	    } catch (Exception e) {
		LOGGER.error(StringUtils.getTraceString(e));
	    }
	});
	t.start();
	return new ResponseEntity<Object>(null, HttpStatus.OK);
    }

    @RequestMapping("/board/edit/{id}")
    public ResponseEntity<Object> editBoard(@PathVariable("id") String id) {
	try {
	    HashMap<String, Object> data = new HashMap<>();
	    return new ResponseEntity<Object>((Object) data, HttpStatus.OK);
	} catch (BradevanJiraException vJe) {
	    return new ResponseEntity<Object>((Object) vJe.getAlmError(), HttpStatus.BAD_REQUEST);
	} catch (Exception ve) {
	    AlmError almerr = new AlmError();
	    almerr.setAlmErrorMessage("Sorry but your board was not able to load. Try Again.");
	    almerr.setHttpErrorCode(400);
	    return new ResponseEntity<Object>((Object) almerr, HttpStatus.BAD_REQUEST);
	}
    }

    @RequestMapping("/almMeta")
    public ResponseEntity<Object> laodAlmMeta() {
	HashMap<String, Object> data = new HashMap<>();
	data.put("workFlow", workFlowRepository.findAllByWorkflowTypeOrWorkflowTypeIsNullOrderByCreatedOn("General"));
	data.put("accessRoles", getWorkSpaceAccessRoles());
	data.put("permissions", EnumPermission.getAllCodesList());
	return new ResponseEntity<Object>((Object) data, HttpStatus.OK);
    }

    private List<WorkSpaceAccessRole> getWorkSpaceAccessRoles() {
	SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
	user = userRepository.findOne(user.getId());
	if (Boolean.TRUE.equals(getUserSyncDefaultData(user))) {
	    createDefaultData(user, null);
	}
	Set<String> groups = user.getGroups();
	if (!PropertyValidator.isValid((Object) groups)) {
	    groups = new HashSet<>();
	}
	return customRepository.findWorkspaceAccessRoles(user);
    }

    @RequestMapping("/resetsequences")
    public void resetSequence() {
	List<Item> nullSeqItems = itemRepository.findBySequenceIsNullOrBacklogSequenceIsNull();
	itemRepository.save(nullSeqItems);
    }

    @RequestMapping(value = "/resyncjirafields/{requestId}/{almAccId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> resyncJiraFields(@PathVariable("requestId") String requestId, @PathVariable("almAccId") String almAccId, HttpServletRequest request) {
	final String eager = request.getParameter("eager");
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		HashMap<String, Object> responseJson = new HashMap<>();
		if (almAccId != null) {
		    AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
		    if (PropertyValidator.isValid(almAcc)) {
			try {
			    boolean eagerFetch = true;
			    if (eager != null) {
				eagerFetch = false;
			    }
			    responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAcc, eagerFetch));
			} catch (BradevanJiraException vJe) {
			    responseJson.put("jiraFields", new ArrayList<Object>());
			    responseJson.put("kendisError", vJe.getAlmError());
			}catch(Exception vJe){
			    responseJson.put("jiraFields", new ArrayList<Object>());
			    responseJson.put("kendisError", vJe);
			}
		    }
		}
		pushResponseRepository.save(new PushResponse(requestId, (Object) responseJson, true));
	    }
	}).start();
	return new ResponseEntity<Object>(null, HttpStatus.OK);
    }

	/**
	 * Retrieves the jira fields in a background thread and stores the result
	 * as a push response for polling.
	 *
	 * @param reqbody the reqbody
	 * @return an empty response
	 */
	@RequestMapping(value="/getjirafields", method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraFields(@RequestBody HashMap<String, Object> reqbody) {
		
		new Thread(new Runnable() {
			public void run() {
				Gson gson = new Gson();
				HashMap<String, Object> responseJson = new HashMap<>();
				AlmConfigurations almConfigurations = null;
				Boolean saveNewMapping = false;
				String requestId = (String)reqbody.get("requestId");
				try {
					ResyncParamsVO syncUitls = new ResyncParamsVO();
					
					String almId=(String)reqbody.get("almAccountId");
					String projectKey=(String)reqbody.get("projectKey");
					String render=(String)reqbody.get("render");
					String sessionId=(String)reqbody.get("sessionId");
					
					if(PropertyValidator.isValid(reqbody.get("saveNewMapping"))) {
						saveNewMapping = (Boolean)reqbody.get("saveNewMapping");
						if(PropertyValidator.isValid(saveNewMapping)) {
							if(saveNewMapping) {
								String almConfigId = (String)reqbody.get("almConfigId");
								String featureMappingJSON = (String)reqbody.get("featureMapping");
								BacklogMapping backlogMapping = gson.fromJson(featureMappingJSON, BacklogMapping.class);
								almConfigurations = almConfigurationsRepository.findOne(almConfigId);
								
								if(PropertyValidator.isValid(almConfigurations)) {
									if(!PropertyValidator.isValid(almConfigurations.getFeatureMappings())) {
										almConfigurations.setFeatureMappings(new ArrayList<>());
									}
									almConfigurations.getFeatureMappings().add(backlogMapping);
									almConfigurations = almConfigurationsRepository.save(almConfigurations);
								}
							}
						}
					}
				
					AlmAccount account = almAccountRepository.findOne(almId);
					if(PropertyValidator.isValid(account)){

						
						/*Retrieving All project FIELDS*/
						almSyncService.retrieveJiraProjectFields(account, projectKey, false, false);
						
						/*fetchJiraIssueTypes*/
						List<String> projectKeys = new ArrayList<>();
						projectKeys.add(projectKey);
						fetchJiraIssueTypes(account.getId(), projectKeys, responseJson);
						
						/*Retrieve and create status*/
						responseJson.put("statuses", syncUitls.retrieveAndConvertJiraStatuses(projectKey, account, sessionId, null, true, importUtil, statusRepository));
						
						responseJson.put("projectKey", projectKey);
						responseJson.put("render", render);
						responseJson.put("saveNewMapping", saveNewMapping);
						responseJson.put("itemLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(account, true));

						if(saveNewMapping) {
							responseJson.put("almConfigurations", almConfigurations);
						}
						
					}
					
					PushResponse pushResponse = new PushResponse();
				    pushResponse.setRequestId(requestId);
				    pushResponse.setResponseCompleted(Boolean.TRUE);
				    String fileReferenceKey = UUID.randomUUID().toString();
				    pushResponse.setFileReferenceKey(fileReferenceKey);
				    
					LOGGER.debug("8. file storage for meta polling");
					ObjectMapper mapper = new ObjectMapper();
	                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	                MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseJson), mongoConfig);
	                
	                pushResponse.setContentType("JSON");
	                LOGGER.debug("9 file storage for meta polling");
	                pushResponseRepository.save(pushResponse);
	                LOGGER.debug("10. polling saved");
	                
				}
				    
				catch(BradevanJiraException vJe){
					LOGGER.error(StringUtils.getTraceString(vJe));
					responseJson = new HashMap<>();
					responseJson.put("kendisError", vJe.getAlmError());
				}
				    
				catch (Exception vJe) {
					LOGGER.error(StringUtils.getTraceString(vJe));
					responseJson = new HashMap<>();
					responseJson.put("kendisError", vJe);
				}
				
				}
			
		}).start();
		return new ResponseEntity<Object>(
				new HashMap<>(),
				HttpStatus.OK);
	}

	/**
	 * Session board audit 
	 *
	 * @param sessionId the session id
	 * @param id the session board id
	 * @return the audit log items
	 */
	@RequestMapping("/{sessionId}/{id}/auditlog")
	public @ResponseBody ResponseEntity<Object> getSessionBoardAuditLog(@PathVariable("sessionId") String sessionId, @PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if(PropertyValidator.isValid(id)) {
			List<AuditLog> auditLogs = auditLogRepository.findBySessionBoardIdOrSessionIdOrderByCreatedOnDesc(id, sessionId);
			responseJson.put("auditlogs", auditLogs);
		}	
		return new ResponseEntity<Object>(
				responseJson,
				HttpStatus.OK);
	}

	/**
	 * Download audit log.
	 *
	 * @param sessionBoardId the session board id
	 * @param action the action
	 * @param auditLogId the audit log id
	 * @return the response entity
	 */
	@RequestMapping("/{sessionBoardId}/auditlog/{action}/{id}")
	public @ResponseBody ResponseEntity<Object> downloadAuditLogById(@PathVariable("sessionBoardId") String sessionBoardId, @PathVariable("action") String action, @PathVariable("id") String auditLogId) {
		
		try {			
			Gson gson = new Gson();
			AuditLog auditLog = auditLogRepository.findOne(auditLogId);
			if(!PropertyValidator.isValid(auditLog.getAuditData())){
				return null;
			}
			
			//For download
			if(action.equals("download")){
				if(auditLog.getEventType().equals("COMPARISON")) {
					TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
					};
					HashMap<String, Object> auditbody=gson.fromJson(auditLog.getAuditData(), T.getType());
			
					return exportService.exportChartDetail("xls", auditbody);
				}else {
					TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {
					};
					HashMap<String, String> auditbody=gson.fromJson(auditLog.getAuditData(), T.getType());
					
					return resynLogs("download", sessionBoardId, auditbody);
				}
			}else{
				return new ResponseEntity<Object>(
						auditLog,
						HttpStatus.OK);
			}
			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(
					e,
					HttpStatus.BAD_REQUEST);
		}
		
	}

	/**
	 * Gets the board link types.
	 *
	 * @param boardId the board id
	 * @return the board link types
	 */
	@RequestMapping("/boardlinks/{boardId}")
	public @ResponseBody ResponseEntity<Object> getBoardLinkTypes(@PathVariable("boardId") String boardId) {
	
		HashMap<String, Object> response = new HashMap<>();
		try{
			SessionBoard activeSessionBoard = sessionBoardRepository.findOne(boardId);
			if(activeSessionBoard.getSession().getAlmConfigurations()!=null &&  activeSessionBoard.getSession().getAlmConfigurations().size()>0) {
				response.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(activeSessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));
			}else if(activeSessionBoard.getSession().getTfsAlmConfigurations()!=null && activeSessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount()!=null) {
				response.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(activeSessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount()));
			}
		}catch(Exception e) {
			
		}
		
		return new ResponseEntity<Object>(
				response,
				HttpStatus.OK);
	}

	/**
	 * Gets the board items.
	 *
	 * @param id the session board id
	 * @return the board items list
	 */
	@RequestMapping("/items/{id}")
	public @ResponseBody ResponseEntity<Object> getBoardItems(@PathVariable("id") String id) {
		
		
		HashMap<String, Object> responseJson = new HashMap<>();
		List<SessionBoard> sessionBoards = new ArrayList<>();
		SessionBoard board = new SessionBoard(id);
		sessionBoards.add(board);
		List<Item> bos = itemRepository.findBySessionBoardsInOrderBySequence(sessionBoards);
		List<Item> boardItems = new ArrayList<Item>();
		if(PropertyValidator.isValid(bos)) {
			for(Item item:bos) {
				boardItems.add(transform(item));
			}
		}
		responseJson.put("items", boardItems);
		
		return new ResponseEntity<Object>(
				responseJson,
				HttpStatus.OK);
	}

	/**
	 * Retreive items only.
	 *
	 * @param id the id
	 * @param fieldsToInclude the fields to include
	 * @return the list
	 * @throws Exception the exception
	 */
	private List<DBObject> retreiveItemsOnly(String id, List<String> fieldsToInclude) throws Exception {
		return customRepositoryImpl.retreiveItemsOnly(id, null, fieldsToInclude);
		
	}

	/**
	 * Gets the board items built from the raw item documents, together with
	 * their statuses and links.
	 *
	 * @param id the session board id
	 * @return the board items list
	 */
	@RequestMapping("/items1/{id}")
	public @ResponseBody ResponseEntity<Object> getBoardItems1(@PathVariable("id") String id) {
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		
		HashMap<String, Object> responseJson = new HashMap<>();

		HashMap<String, Team> teamMapById = new HashMap<String, Team>();
		HashMap<String, Container> containerMapById = new HashMap<String, Container>();
		
		List<Container> containers = sessionBoard.getContainers();
		List<Team> teams = sessionBoard.getTeams();
		
		containers.forEach(container->{
			containerMapById.put(container.getId(), container);
		});
		
		teams.forEach(team->{
			teamMapById.put(team.getId(), team);
		});
		
		ArrayList<String> allStatuses = new ArrayList<>();
		HashMap<String, String> statusMapById = new HashMap<String, String>();
		
		List<IssueType> issueTypes = issueTypeRepository.findAll();
		HashMap<String, IssueType> issueTypeMapById = new HashMap<String, IssueType>();
		issueTypes.forEach(issueType->{
			issueTypeMapById.put(issueType.getId(), issueType);
		});
		
		
		ArrayList<String> itemLinks = new ArrayList<>();
		HashMap<String, String> itemLinkMapById = new HashMap<String, String>();
		
		ArrayList<String> jiraLinks = new ArrayList<>();
		HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();
		
		List<Item> boardItems = new ArrayList<Item>();
		HashSet<String> jiraIds = new HashSet<>();
		List<DBObject> allItems=null;
		try {
			
			
			allItems=customRepositoryImpl.retreiveItemsOnly(id, null, null);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		if(PropertyValidator.isValid(allItems)) {
			for(DBObject vo:allItems) {
				try {
					Item item = createItemForReport(vo,statusMapById,allStatuses,itemLinkMapById,itemLinks,jiraLinkMapById,jiraLinks,teamMapById,containerMapById,issueTypeMapById);
					if(PropertyValidator.isValid(vo.get("jiraFieldByKey"))){
						item.setJiraFieldByKey((Map)vo.get("jiraFieldByKey"));
					}
					
					DBRef userRef = (DBRef) vo.get("fetchedBy");
					if(userRef!=null) {
						item.setFetchedBy(new User(String.valueOf(userRef.getId())));
					}
					boardItems.add(item);
					
				}catch(Exception exx) {
					LOGGER.error(StringUtils.getTraceString(exx));
				}
			}	
		}
		
		List<ItemLink> _itemLinks = itemLinkRepository.findByIdIn(itemLinks);
		List<ItemJiraDependency> _jiraLinks = itemJiraDependencyRepository.findByIdIn(jiraLinks);
		List<Status> _statuses = statusRepository.findByIdIn(allStatuses);
		
		responseJson.put("statuses", _statuses);
		responseJson.put("links", _itemLinks);
		responseJson.put("jiraLinks", _jiraLinks);
		responseJson.put("items", boardItems);
		
		return new ResponseEntity<Object>(
				responseJson,
				HttpStatus.OK);
	}

	/**
	 * Creates the item for report.
	 *
	 * @param vo the vo
	 * @param statusMapById the status map by id
	 * @param allStatuses the all statuses
	 * @param itemLinkMapById the item link map by id
	 * @param itemLinks the item links
	 * @param jiraLinkMapById the jira link map by id
	 * @param jiraLinks the jira links
	 * @param teamMapById the team map by id
	 * @param containerMapById the container map by id
	 * @param issueTypeMapById the issue type map by id
	 * @return the item
	 */
	private Item createItemForReport(DBObject vo, HashMap<String, String> statusMapById, ArrayList<String> allStatuses,
			HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
			HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
			HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {

		Item parent = null;
		
		DBRef parentRef = (DBRef) vo.get("parent");
		if (PropertyValidator.isValid(parentRef)) {
			parent = new Item(String.valueOf(parentRef.getId()));
		}
		
		DBRef statusRef = (DBRef) vo.get("status");
		Status status = new Status();
		
		if(!PropertyValidator.isValid(statusRef)){
			LOGGER.debug("Status ref is null for Item :: "+vo.get("_id"));
		}else{
			String statusId = String.valueOf(statusRef.getId());
			status.setId(statusId);
			
			if(statusMapById.get(statusId) ==null) {
				statusMapById.put(statusId, statusId);
				allStatuses.add(statusId);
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
		if(PropertyValidator.isValid(itemLinksRef)) {
			itemLinksRef.forEach(linkRef->{
				String linkId = String.valueOf(linkRef.getId());
				ItemLink link = new ItemLink();
				link.setId(linkId);
				if(itemLinkMapById.get(linkId)==null) {
					itemLinkMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}
				_itemLinks.add(link);
				
			});
		}
		
		
		ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>();
		List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
		if(PropertyValidator.isValid(jiraLinksRef)) {
			jiraLinksRef.forEach(linkRef->{
				String linkId = String.valueOf(linkRef.getId());
				ItemJiraDependency link = new ItemJiraDependency();
				link.setId(linkId);
				if(jiraLinkMapById.get(linkId)==null) {
					jiraLinkMapById.put(linkId, linkId);
					jiraLinks.add(linkId);
				}
				_jiraLinks.add(link);
				
			});
		}
		
		
		List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
		ArrayList<TeamContainer> teamContainers=new ArrayList<TeamContainer>();
		
		if(PropertyValidator.isValid(teamContainersRef)) {
			for(int i=0;i<teamContainersRef.size();i++) {
				DBRef tcRef = teamContainersRef.get(i);
				Query query=new Query();
				query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
				DBCursor dbCursorDomain=customRepositoryImpl.getMongoTemplate().getCollection("teamContainer").find(query.getQueryObject());
				
				if(dbCursorDomain.hasNext() && PropertyValidator.isValid(teamMapById) && PropertyValidator.isValid(containerMapById)) {
					DBObject tcObject=dbCursorDomain.next();
					DBRef teamRef=(DBRef)tcObject.get("team");
					DBRef containerRef=(DBRef)tcObject.get("container");
					Double sequence=(Double)tcObject.get("sequence");
					if(PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(containerRef)) {
						Team team=teamMapById.get(String.valueOf(teamRef.getId()));
						Container container=containerMapById.get(String.valueOf(containerRef.getId()));
						
						
						if(PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
							TeamContainer teamContainer=new TeamContainer();
							teamContainer.setId(String.valueOf(tcObject.get("_id")));
							teamContainer.setOriginItemId((String)tcObject.get("originItemId"));
							teamContainer.setTeam(team);
							teamContainer.setContainer(container);
							teamContainer.setSequence(sequence);
							if(PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) &&  PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
								teamContainers.add(teamContainer);
							}
						}
					}
				}
				
			}
			
		}
		ArrayList<JiraIssueLinkType>  _jiraLinkTypes = new ArrayList<>();
		List<DBObject> jiraLinkTypesRef = (List<DBObject>) vo.get("linkTypes");
		if(PropertyValidator.isValid(jiraLinkTypesRef)) {
			jiraLinkTypesRef.forEach(linkRef->{
				JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
				
				_jiraLinkTypes.add(link);
				
			});
		}
		
		
		return new Item(vo,null, status,issueType, parent,_itemLinks,_jiraLinks,teamContainers,_jiraLinkTypes);
	}

	public void logTime() {
			
			Instant start = Instant.now();
			
			Instant end = Instant.now();
			Duration timeElapsed = Duration.between(start, end);
	}

	@RequestMapping("/board/{id}/revertstate")
	public @ResponseBody ResponseEntity<Object> revertState(@PathVariable("id") String id) {

		HashMap<String, Object> responseJson = new HashMap<>();

		try {

			SessionBoard board = sessionBoardRepository.findOne(id);
			final List<SessionBoard> boardStates = sessionBoardRepository.findBySessionIdOrderByCreatedOnDesc(board.getSession().getId());

			Session session = sessionRepository.findOne(board.getSession().getId());

			LOGGER.debug("Started to revert Board state");
			LOGGER.debug("Existing board states : " + boardStates.size());


			if (PropertyValidator.isValid(boardStates) && boardStates.size() > 1) {

				SessionBoard latestState = boardStates.get(0); // latest state to be deleted

				if(PropertyValidator.isValid(latestState.getState())){

					LOGGER.debug("Latest Board State : " + latestState.getState().getTitle());

				}

				SessionBoard stateToBeActive = boardStates.get(1); // the state before the latest one

				if(PropertyValidator.isValid(latestState) && PropertyValidator.isValid(stateToBeActive)) {

					if(PropertyValidator.isValid(stateToBeActive.getState())){

						LOGGER.debug("Board State To Be Settled : " + stateToBeActive.getState().getTitle());

					}

					stateToBeActive.setStatus(SessionBoard.OPEN);
					stateToBeActive.setParentBoard(null);

					session.setActiveSessionBoard(stateToBeActive.getId());

					latestState.setSession(null);

					if(boardStates.size() > 2){

						boardStates.get(2).setParentBoard(stateToBeActive.getId());

					}
					if(boardStates.size() > 3){

						boardStates.get(3).setParentBoard(stateToBeActive.getId());

					}

					AuditLog auditLogObject = null;

					if(PropertyValidator.isValid(latestState.getState()) && PropertyValidator.isValid(stateToBeActive.getState())){

						JSONArray logArray = new JSONArray();

						JSONObject log = new JSONObject();
						log.put("changed", "Board State Reverted -");
						log.put("from", latestState.getState().getTitle());
						log.put("to", stateToBeActive.getState().getTitle());

						logArray.put(log);

						auditLogObject = new AuditLog(null, session.getId(), "STATE_REVERTED", logArray.toString());

						LOGGER.debug("Board State Reversion Audit Entry Created");

					}


					sessionBoardRepository.save(boardStates);

					LOGGER.debug("Board States Saved");

					if(PropertyValidator.isValid(auditLogObject)){

						auditLogRepository.save(auditLogObject);

						LOGGER.debug("Board State Audit Entry Saved");

					}

					itemRepository.deleteBySessionBoardsIdIn(latestState.getId());

					sessionBoardRepository.delete(latestState);

					LOGGER.debug("Old State Items deleted");

					List<TeamContainer> latestStateTCs = teamContainerRepository.findByContainerIn(latestState.getContainers());

					if(PropertyValidator.isValid(latestStateTCs)) {

						List<String> tcs = new ArrayList<>();

						for (TeamContainer teamContainer : latestStateTCs) {

							tcs.add(teamContainer.getId());

						}

						itemLinkRepository.deleteBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcs, tcs);

						LOGGER.debug("Old State Item Links deleted");

						teamContainerRepository.deleteByIdIn(tcs);

						LOGGER.debug("Old State Team Containers deleted");

					}


					responseJson.put("activeState", stateToBeActive.getId());
				}

			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));

			return new ResponseEntity<Object>(null, HttpStatus.NOT_FOUND);

		}

	}

	private void sendLazyMetaToClient(final SessionBoard sessionBoard, final Boolean useALM, final String requestId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LOGGER.debug("1. fetch board meta");
					Gson gson = new Gson();
					List<String> projectKeys = null;
					String almId = null;

					HashMap<String, Object> responseJson = new HashMap<>();

					fillBoardStatuses(sessionBoard);

					if (Boolean.TRUE.equals(useALM)) {
						if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
							LOGGER.debug("2. fetch tfs meta");

							HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository,
	                                                workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);


							responseJson.putAll(meta);

							@SuppressWarnings("unchecked")
							List<TFSProject> tfsProjects = (List<TFSProject>) meta.get("tfsProject");

							if (PropertyValidator.isValid(tfsProjects)) {

								for (TFSProject project : tfsProjects) {

									responseJson.put("tfsProjectItemTypes_" + project.getId(), gson.toJson(project.getItemTypes()));
									responseJson.put("tfsProjectStatuses_" + project.getId(),
											gson.toJson(project.getWorkFlow().getStatuses()));

									project.setWorkFlow(null);
									project.setItemTypes(null);
								}
							}

							responseJson.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(
									sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount()));

							LOGGER.debug("3. fetched board meta");
						} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
							LOGGER.debug("4. fetch jira meta");

							almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();

							projectKeys = new ArrayList<>();

							responseJson.put("jiraLinksTypes",
									almSyncService.retrieveJiraIssueLinkTypesList(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));

							List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0)
									.getTeamMappings();
							List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0)
									.getFeatureMappings();

							// collect jira projects in metadata
							if (PropertyValidator.isValid(tMapping))
								for (BacklogMapping tm : tMapping) {
									if (PropertyValidator.isValid(tm.getProjectKeys()))
										projectKeys.addAll(tm.getProjectKeys());
								}
							if (PropertyValidator.isValid(bMapping))
								for (BacklogMapping bm : bMapping) {
									projectKeys.add(bm.getProjectKey());
								}

							AlmAccount almAccount = AlmUtils.getALMAcount(almId, almAccountRepository);

							if (Boolean.TRUE.equals(sessionBoard.getSession().getJiraSynapseRTEnabled())) {
								JiraIssueLinkType synapseRTChildsLinkType = new JiraIssueLinkType("synapseRT", "", "SynapseRT (Parent-Child)", "synapseRT", "synapseRT", "synapseRT");
								synapseRTChildsLinkType.setId("synapseRT");
								List<JiraIssueLinkType> synapseRTChildsLinkTypes = new ArrayList<>();
								synapseRTChildsLinkTypes.add(synapseRTChildsLinkType);
								responseJson.put("itemLinkTypes", synapseRTChildsLinkTypes);
							} else {
								responseJson.put("itemLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
							}
							LOGGER.debug("5. fetched jira links");

							responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));

							LOGGER.debug("6. fetched jira fields");
						}
					}

					List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
					responseJson.put("allIssueTypes", allIssueTypes);
					fetchJiraIssueTypes(almId, projectKeys, responseJson);

					LOGGER.debug("7. fetched jira projects");

					responseJson.put("sessionBoardId", sessionBoard.getId());
					responseJson.put("itemWorkFlow", sessionBoard.getSession().getItemWorkFlow());
					responseJson.put("itemStatuses", sessionBoard.getSession().getItemWorkFlow().getStatuses());
					responseJson.put("subItemWorkFlow", sessionBoard.getSession().getSubItemWorkFlow());
					responseJson.put("subItemStatuses", sessionBoard.getSession().getSubItemWorkFlow().getStatuses());

					if (sessionBoard.getSession().getNewSystemLinkTypes()) {

						List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);

						if (!PropertyValidator.isValid(kendisLinkTypes)) {
							kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
						}

						responseJson.put("kendisLinkTypes", kendisLinkTypes);
					}

					PushResponse pushResponse = new PushResponse();

					pushResponse.setRequestId(requestId);
					pushResponse.setResponseCompleted(Boolean.TRUE);

					String fileReferenceKey = UUID.randomUUID().toString();
					pushResponse.setFileReferenceKey(fileReferenceKey);

					LOGGER.debug("8. file storage for meta polling");

					ObjectMapper mapper = new ObjectMapper();

					mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

					MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseJson), mongoConfig);

					pushResponse.setContentType("JSON");
					LOGGER.debug("9 file storage for meta polling");

					pushResponseRepository.save(pushResponse);
					LOGGER.debug("10. polling saved");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
	}

	@RequestMapping(value = "/milestone-meta/{id}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getMilestoneMeta(@PathVariable("id") String boardId) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {

			SessionBoard sessionBoard = sessionBoardRepository.findById(boardId);

			ItemTypeScheme milestoneScheme = tfSservice.getItemTypeScheme(EnumKendis.MILESTONE.getCode());
			ItemTypeScheme phaseScheme = tfSservice.getItemTypeScheme(EnumKendis.PHASES.getCode());

			if (!PropertyValidator.isValid(sessionBoard.getSession().getMilestoneSchemeId()) && !PropertyValidator.isValid(sessionBoard.getSession().getPhaseSchemeId())) {

				Session session = sessionRepository.findById(sessionBoard.getSession().getId());

				if (!PropertyValidator.isValid(session.getMilestoneSchemeId())) {

					session.setMilestoneSchemeId(milestoneScheme.getId());

				}
				// keep the in-memory session in step with the stored one
				sessionBoard.getSession().setMilestoneSchemeId(milestoneScheme.getId());

				if (!PropertyValidator.isValid(session.getPhaseSchemeId())) {

					session.setPhaseSchemeId(phaseScheme.getId());
				}

				sessionBoard.getSession().setPhaseSchemeId(phaseScheme.getId());

				sessionRepository.save(session);

			}

			responseJson.put("success", true);
			responseJson.put("milestoneScheme", externalEntitiesService.getItemTypeScheme(milestoneScheme));
			responseJson.put("phaseScheme", externalEntitiesService.getItemTypeScheme(phaseScheme));

		} catch (Exception ex) {

			LOGGER.error(StringUtils.getTraceString(ex));
			responseJson.put("success", true);

		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = { "/board-meta/{id}", "/{id}/board-meta" }, method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getBoardMeta(@PathVariable("id") String id,

			HttpServletRequest request, @RequestBody Map<String, Object> requestBody) {

		List<SessionBoard> linkedBoards;

		try {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();

			SessionBoard sessionBoard = sessionBoardRepository.findById(id);

			if (PropertyValidator.isValid(sessionBoard.getParentBoard())) {

				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(
						sessionBoard.getParentBoard(), sessionBoard.getParentBoard());

			} else {

				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(),
						sessionBoard.getId());

			}

			if (requestBody.containsKey("sprintReport")) {

				if (sessionBoard.getState().getTitle().equalsIgnoreCase("Close")) {

					final String trackingBoardId = linkedBoards.stream()
							.filter(board -> board.getState().getTitle().equals("Tracking")).map(SessionBoard::getId)
							.findFirst().orElse(null);

					if (PropertyValidator.isValid(trackingBoardId))
						sessionBoard = sessionBoardRepository.findById(trackingBoardId);

				}

				sessionBoard.setState(null);
				sessionBoard.setSession(
						new Session(sessionBoard.getSession().getId(), sessionBoard.getSession().getTitle(),
								sessionBoard.getSession().getActiveSessionBoard(),
								sessionBoard.getSession().getChildItem(), sessionBoard.getSession().getChildItems(),
								sessionBoard.getSession().getParentItem(), sessionBoard.getSession().getParentItems(),
								sessionBoard.getSession().getPrefix(), sessionBoard.getSession().getSprintLabel(),
								sessionBoard.getSession().getSprintsLabel(), sessionBoard.getSession().getTeamLabel(),
								sessionBoard.getSession().getTeamsLabel()));

				sessionBoard.getTeams().stream().peek(t -> t.setWorkSpaces(null)).collect(Collectors.toList());

				responseJson.put("sessionBoard", sessionBoard);

			} else {

				sessionBoard.setLinkedBoards(linkedBoards);

				Boolean useALM = Boolean.TRUE;

				if (requestBody.containsKey("alm")) {

					useALM = (Boolean) requestBody.get("alm");

				}

				responseJson.put("sessionBoard", sessionBoard);

				responseJson.put("boardFilters",
						tfSservice.fetchBoardFilters(sessionBoard.getSession().getId(),
								UserContextUtil.getUserContext().getLoggedInUser().getId()));

				responseJson.put("kendisFields",
						customFieldService.getKendisCustomFieldsFromDefaultLayout(EnumKendis.KENDIS_ONLY_CARD.getCode()));

				ItemTypeScheme milestoneScheme = tfSservice.getItemTypeScheme(EnumKendis.MILESTONE.getCode());
				ItemTypeScheme phaseScheme = tfSservice.getItemTypeScheme(EnumKendis.PHASES.getCode());

				boolean idFound = false;

				String mlId = null;
				String phId = null;

				if (PropertyValidator.isValid(milestoneScheme)) {

					mlId = milestoneScheme.getId();

					idFound = true;
				}

				if (PropertyValidator.isValid(phaseScheme)) {

					phId = phaseScheme.getId();

					idFound = true;
				}

				if (idFound && (!PropertyValidator.isValid(sessionBoard.getSession().getMilestoneSchemeId())
						&& !PropertyValidator.isValid(sessionBoard.getSession().getPhaseSchemeId()))) {

					Session session = sessionRepository.findById(sessionBoard.getSession().getId());

					if (mlId != null) {

						if (!PropertyValidator.isValid(session.getMilestoneSchemeId()))
							session.setMilestoneSchemeId(mlId);

						// keep the in-memory session in step with the stored one
						sessionBoard.getSession().setMilestoneSchemeId(mlId);
					}

					if (phId != null) {

						if (!PropertyValidator.isValid(session.getPhaseSchemeId()))
							session.setPhaseSchemeId(phId);

						sessionBoard.getSession().setPhaseSchemeId(phId);

					}

					sessionRepository.save(session);

				}

				if (mlId != null)
					responseJson.put("milestoneScheme", externalEntitiesService.getItemTypeScheme(milestoneScheme));

				if (phId != null)
					responseJson.put("phaseScheme", externalEntitiesService.getItemTypeScheme(phaseScheme));

				sendLazyMetaToClient(sessionBoard, useALM, (String) requestBody.get("requestId"));

			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		} catch (Exception ex) {

			LOGGER.error(StringUtils.getTraceString(ex));

			return new ResponseEntity<Object>(null, HttpStatus.NOT_FOUND);

		}

	}

	private void fetchJiraIssueTypes(String almAccountId, List<String> projectKeys, HashMap<String, Object> responseJson) {
		if (PropertyValidator.isValid(projectKeys)) {
			List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository
					.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);
			for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
				if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
					jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
				}
			}
			responseJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
		}
	}

	private void fillBoardStatuses(SessionBoard sessionBoard) {
		sessionBoard.getSession().setStateScheme(getDefaultStateScheme());
		sessionBoard.getSession().getStateScheme()
				.setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
		if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			sessionBoard.getSession().getItemWorkFlow()
					.setStatuses(statusRepository.findByJiraProjKeyNotNullAndSessionIdAndItemType(
							sessionBoard.getSession().getId(), "Feature"));
			sessionBoard.getSession().getSubItemWorkFlow()
					.setStatuses(statusRepository.findByJiraProjKeyNotNullAndSessionIdAndItemType(
							sessionBoard.getSession().getId(), "UserStory"));
			sessionBoard.getSession().getItemWorkFlow().getStatuses()
					.addAll(KendisUtils.sortStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
							sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
			sessionBoard.getSession().getSubItemWorkFlow().getStatuses()
					.addAll(KendisUtils.sortStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
							sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
		} else {
			sessionBoard.getSession().getItemWorkFlow().setStatuses(KendisUtils.sortStatuses(
					statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
					sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
			sessionBoard.getSession().getSubItemWorkFlow().setStatuses(KendisUtils.sortStatuses(
					statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
					sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
		}
	}

	private HashMap<String, IssueType> getIsuueTypeOfTheBoard(Session session) {
		HashMap<String, IssueType> issueTypeMapByIdForUserSelection = new HashMap<String, IssueType>();
		try {
			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
			issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));
			List<IssueType> issueTypesForUserSelection = (issueTypes);

			// the session's parent item is offered under the fixed key "-100"
			IssueType parentIssueType = new IssueType();
			parentIssueType.setTitle(session.getParentItem());
			parentIssueType.setSequence(Double.MIN_VALUE);
			issueTypeMapByIdForUserSelection.put("-100", parentIssueType);
			issueTypesForUserSelection.forEach(
					issueType -> issueTypeMapByIdForUserSelection.put(issueType.getId(), issueType));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return issueTypeMapByIdForUserSelection;
	}

	@RequestMapping(value = "/tfs-jira-project/{id}")
	@ResponseBody
	public ResponseEntity<Object> getTfsProject(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			SessionBoard sessionBoard = sessionBoardRepository.findById(id);
			populateTfsProjectResponse(responseJson, sessionBoard);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	private void populateJiraIssueTypesResponse(HashMap<String, Object> responseJson, SessionBoard sessionBoard) {
		if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			responseJson.put("jira", true);
			String almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
			List<String> projectKeys = new ArrayList<>();
			List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings();
			List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings();
			if (PropertyValidator.isValid(tMapping)) {
				for (BacklogMapping tm : tMapping) {
					if (PropertyValidator.isValid(tm.getProjectKeys())) {
						projectKeys.addAll(tm.getProjectKeys());
					}
				}
			}
			if (PropertyValidator.isValid(bMapping)) {
				for (BacklogMapping bm : bMapping) {
					projectKeys.add(bm.getProjectKey());
				}
			}
			fetchJiraIssueTypes(almId, projectKeys, responseJson);
		}
	}

	private void populateTfsProjectResponse(HashMap<String, Object> responseJson, SessionBoard sessionBoard) {
		responseJson.put("cardType", getIsuueTypeOfTheBoard(sessionBoard.getSession()));

		fillBoardStatuses(sessionBoard);
		responseJson.put("itemStatuses", sessionBoard.getSession().getItemWorkFlow().getStatuses());
		responseJson.put("subItemStatuses", sessionBoard.getSession().getSubItemWorkFlow().getStatuses());
		if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
			HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository,
					workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);
			responseJson.putAll(meta);
			responseJson.put("tfs", true);
		} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			responseJson.put("jira", true);
			String almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
			List<String> projectKeys = new ArrayList<>();
			responseJson.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(
					sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));
			List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings();
			List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings();
			if (PropertyValidator.isValid(tMapping)) {
				for (BacklogMapping tm : tMapping) {
					if (PropertyValidator.isValid(tm.getProjectKeys())) {
						projectKeys.addAll(tm.getProjectKeys());
					}
				}
			}
			if (PropertyValidator.isValid(bMapping)) {
				for (BacklogMapping bm : bMapping) {
					projectKeys.add(bm.getProjectKey());
				}
			}

			fetchJiraIssueTypes(almId, projectKeys, responseJson);
		}
	}

	@RequestMapping(value = "/getMetaInfo/{sessionIds}")
	@ResponseBody
	public ResponseEntity<Object> getMetaInfo(@PathVariable("sessionIds") List<String> sessionIds) {
		HashMap<String, Object> responseJsonFinal = new HashMap<String, Object>();
		try {
			for (String sessionId : sessionIds) {
				HashMap<String, Object> responseSingleBoard = new HashMap<String, Object>();
				Session session = sessionRepository.findById(sessionId);
				List<SessionBoard> sessionBoardList = sessionBoardRepository.findBySessionId(sessionId);
				for (SessionBoard sessionBoard : sessionBoardList) {
					sessionBoard.setSession(session);
					populateTfsProjectResponse(responseSingleBoard, sessionBoard);
					responseJsonFinal.put(sessionBoard.getId(), responseSingleBoard);
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity(responseJsonFinal, HttpStatus.OK);
	}

	@RequestMapping(value = { "/getJiraLinkTypeInfo" },method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJiraLinkTypeInfo(@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(requestPayload, T.getType());
		List<String> sessionIds = (List<String>) reqbody.get("sessionIds");
		String requestId = (String) reqbody.get("requestId");
		// the metadata is built in the background and stored under the request id
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> responseJsonFinal = new HashMap<String, Object>();
				try {
					for (String sessionId : sessionIds) {
						HashMap<String, Object> responseSingleBoard = new HashMap<String, Object>();
						Session session = sessionRepository.findById(sessionId);
						List<SessionBoard> sessionBoardList = sessionBoardRepository.findBySessionId(sessionId);
						for (SessionBoard sessionBoard : sessionBoardList) {
							sessionBoard.setSession(session);
							populateTfsProjectResponse(responseSingleBoard, sessionBoard);
							responseJsonFinal.put(sessionBoard.getId(), responseSingleBoard);
						}
					}
					
					releaseTrainService.savePushResponseInFile(requestId,responseJsonFinal, true);

				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();

		HashMap<String, Object> response = new HashMap();
		return new ResponseEntity(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/board/{id}")
	@ResponseBody
	public ResponseEntity<Object> getBoard(@PathVariable("id") String id, HttpServletRequest request) {
		try {
			boolean isRequiredJiraValidation = !"true".equals(request.getParameter("byPassJira"));
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			SessionBoard sessionBoard = sessionBoardRepository.findById(id);
			if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
				if (!PropertyValidator.isValid(sessionBoard.getState())) {
					State draftState = stateRepository.findByTitle("Draft");
					sessionBoard.setState(draftState);
					sessionBoardRepository.save(sessionBoard);
				}
				List<SessionBoard> linkedBoards;
				if (PropertyValidator.isValid(sessionBoard.getParentBoard())) {
					linkedBoards = sessionBoardRepository
							.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(),
									sessionBoard.getParentBoard());
				} else {
					linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(),
							sessionBoard.getId());
				}

				if (PropertyValidator.isValid(sessionBoard.getSession())
						&& PropertyValidator.isValid(sessionBoard.getSession().getId())) {
					
					fillBoardStatuses(sessionBoard);
					if (!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())) {
						tfSservice.linkDependencyWorkflow(sessionBoard);
					}
					List<Status> dependencyStatuses = statusRepository
							.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
					WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
					List<Status> sortedStatuses = new ArrayList<>();
					if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
						sortedStatuses = KendisUtils.sortStatuses(dependencyStatuses, workFlow.getStatusSequence());
						responseJson.put("dependencyStatuses", sortedStatuses);
					} else {
						responseJson.put("dependencyStatuses", dependencyStatuses);
					}
					List<TeamSprintDependencyLimit> dependencyLimit = almSyncService
							.getTeamSprintDependencies(sessionBoard);
					responseJson.put("teamSprintDependencyLimit", dependencyLimit);

					responseJson.put("boardFilters", tfSservice
							.fetchBoardFilters(sessionBoard.getSession().getId(), UserContextUtil.getUserContext().getLoggedInUser().getId()));
					
					if (sessionBoard.getSession().getNewSystemLinkTypes()) {
						List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);

						if (!PropertyValidator.isValid(kendisLinkTypes)) {
							kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
						}
						responseJson.put("kendisLinkTypes", kendisLinkTypes);
					}
				} else {
					// board without a session: create one with the default workflows and state scheme
					Session sessionWrapper = new Session();
					sessionWrapper.setItemWorkFlow(getDefaultWorkFlow());
					sessionWrapper.setSubItemWorkFlow(getDefaultWorkFlow());
					sessionWrapper.setStateScheme(getDefaultStateScheme());
					sessionRepository.save(sessionWrapper);
					sessionBoard.setSession(sessionWrapper);
					sessionBoardRepository.save(sessionBoard);
					sessionBoard.getSession().getStateScheme()
							.setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
					if (sessionBoard.getSession().getAlmEnabled()) {
						sessionBoard.getSession().getItemWorkFlow()
								.setStatuses(statusRepository.findByJiraProjKeyNotNull());
					} else {
						sessionBoard.getSession().getItemWorkFlow()
								.setStatuses(KendisUtils.sortStatuses(
										statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
										sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
						sessionBoard.getSession().getSubItemWorkFlow()
								.setStatuses(KendisUtils.sortStatuses(
										statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
										sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
					}
				}
				sessionBoard.setTeamSprintVelocities(
						teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()));
				
				sessionBoard.setLinkedBoards(linkedBoards);
				List<SessionBoard> sessionBoards = new ArrayList<>();
				sessionBoards.add(new SessionBoard(id));
				List<TeamContainer> tcs = teamContainerRepository.findBySequenceIsNull();
				if (PropertyValidator.isValid(tcs)) {
					teamContainerRepository.save(tcs);
				}			
				sessionBoard.setItems(new ArrayList());
				sessionBoard.setServerTimeZone(AlmUtils.getServerTimeZone());
			}
			List<User> companyUsers = new ArrayList<>();
			List<User> usersAll = userRepository.
					findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());
			List<User> nonKendisUsers = userRepository
					.findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(
							UserContextUtil.getUserContext().getCurrentCompany().getTenant(),
							User.UserType.KENDIS.toString(), 0);
			for (User user : usersAll) {
				if (tfSservice.isLoggedInCompanyUser(user)) {
					companyUsers.add(user);
				}
			}
			if (PropertyValidator.isValid(nonKendisUsers)) {
				companyUsers.addAll(nonKendisUsers);
			}
			responseJson.put("users", companyUsers);
			responseJson.put("sessionBoard", sessionBoard);
			return new ResponseEntity(responseJson, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity(null, HttpStatus.NOT_FOUND);
		}
	}

	@RequestMapping(value="/validate-alm/{requestId}/{id}",method=RequestMethod.GET)
	public void validateUser(@PathVariable("requestId") String requestId,@PathVariable("id") String almId) {
		
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				responseJson.put("metaMap", "{}");
				
				AlmAccount almAccount =AlmUtils.getALMAcount(almId, almAccountRepository);
				if (PropertyValidator.isValid(almAccount)) {
					if (almAccount.getType().equalsIgnoreCase("jira")) {

						AlmAccount taggedAlmAccount =JiraUtils.getTaggedAlmUser(loggedInUser,almAccount);
						if (PropertyValidator.isValid(taggedAlmAccount)) {
							almAccount = taggedAlmAccount;
						}

						HashMap<String, Object> validationJson = almSyncService.validateAlmAccountUser(almAccount,UserContextUtil.getUserContext().getLoggedInUser());
						
						if (validationJson.containsKey("exception") && validationJson.containsKey("validationFailed"))
						{
							responseJson.put("exception", validationJson.get("exception"));
						}
						
						Map<String, Object> jiraUser = JiraUtils.getJiraUser(validationJson);
						if (jiraUser.containsKey("timeZone")) {
							responseJson.put("additionalFieldsJiraTimeZone", (String) jiraUser.get("timeZone"));
						}

					} else {
						AlmAccUser almAccUser = tfsUtils.getUserAlmCredntials(almAccount.getId(), loggedInUser);
						if (PropertyValidator.isValid(almAccUser)) {
							
							AzureOAuthToken azureOAuthToken= almAccUser.getAzureOAuthToken();	
							
							if(PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken))
							{
								try {
									azureOAuthToken=tfsUtils.refreshAlmToken(azureOAuthToken,almAccount.getId());
									tfsUtils.updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(),null);
								} catch (BradevanJiraException exception) {
									LOGGER.error(exception.toString());
								}
							}
							TFSResponse authResponse = tfsUtils.authenticate(almAccount.getUrl(),almAccUser.getAlmUsername(), almAccUser.getAlmPassword(),azureOAuthToken);
							if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode()) && !authResponse.getStatusCode().equals(200)) {
								AlmError almErr = new AlmError();
								almErr.setRequestJson(authResponse.getContent());
								almErr.setEndPoint(authResponse.getUrl());
								almErr.setIsTaggedUserAlm(true);
								almErr.setUserName(loggedInUser.getFullName());
								almErr.setHttpErrorCode(authResponse.getStatusCode());
								almErr.setErrorJson(authResponse.getContent());
								almErr.setReason(authResponse.getReason());
								responseJson.put("success", false);
								responseJson.put("exception", new BradevanJiraException(authResponse.getStatusCode(),authResponse.getReason(),almErr));
								responseJson.put("alm", almAccount);
							}
						} else {
							AzureOAuthToken azureOAuthToken= almAccount.getAzureOAuthToken();
							
							if(PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken))
							{
								try {
									azureOAuthToken=tfsUtils.refreshAlmToken(azureOAuthToken,almAccount.getId());									
									tfsUtils.updateAlmAccount(azureOAuthToken,almAccount.getId());
								} catch (BradevanJiraException exception) {
									LOGGER.error("Error occurred while refreshing Alm Token",exception);
								}
							}
							TFSResponse authResponse = tfsUtils.authenticate(almAccount.getUrl(),almAccount.getUsername(), almAccount.getPassword(),azureOAuthToken);
							if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode()) && !authResponse.getStatusCode().equals(200)) {
								AlmError almErr = new AlmError();
								almErr.setRequestJson(authResponse.getContent());
								almErr.setEndPoint(authResponse.getUrl());
								almErr.setIsTaggedUserAlm(false);
								almErr.setUserName(loggedInUser.getFullName());
								almErr.setHttpErrorCode(authResponse.getStatusCode());
								almErr.setErrorJson(authResponse.getContent());
								almErr.setReason(authResponse.getReason());
								responseJson.put("success", false);
								responseJson.put("exception", new BradevanJiraException(authResponse.getStatusCode(),authResponse.getReason(),almErr));
								responseJson.put("alm", almAccount);
							}
						}
					}
				}
				Gson gson = new Gson();
				pushResponseRepository.save(new PushResponse(requestId, gson.toJson(responseJson),true));
			} 
		}).start();
	}

	private SessionBoard getBoardForEdit(@PathVariable("id") String id) {
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		
		String[] ss= null;
		List<SessionBoard> linkedBoards;
		if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
			if(PropertyValidator.isValid(sessionBoard.getSession()) && PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				AlmAccount almAcc = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
				ss= new String[] {almAcc.getUrl(),almAcc.getUsername(),almAcc.getPassword()};
			}
			
			if(!PropertyValidator.isValid(sessionBoard.getState())) {
				State draftState = stateRepository.findByTitle("Draft");
				sessionBoard.setState(draftState);
				sessionBoardRepository.save(sessionBoard);
			}
			if(PropertyValidator.isValid(sessionBoard.getParentBoard())) {
				linkedBoards= sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(), sessionBoard.getParentBoard());
			} else {
				linkedBoards= sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(), sessionBoard.getId());
			}
			
			
			if(PropertyValidator.isValid(sessionBoard.getSession()) && PropertyValidator.isValid(sessionBoard.getSession().getId())) {
				sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
				if(sessionBoard.getSession().getAlmEnabled()) {//Work Flow combination for JIRA project.
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByJiraProjKeyNotNull());
					sessionBoard.getSession().getSubItemWorkFlow().setStatuses(sessionBoard.getSession().getItemWorkFlow().getStatuses());
					sessionBoard.getSession().getItemWorkFlow().getStatuses().addAll(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
					sessionBoard.getSession().getSubItemWorkFlow().getStatuses().addAll(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
				} else {
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
					sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
				}
			} else {//If session is not available, create new with default workflow values
				Session sessionWrapper = new Session();
				sessionWrapper.setItemWorkFlow(getDefaultWorkFlow());
				sessionWrapper.setSubItemWorkFlow(getDefaultWorkFlow());
				sessionWrapper.setStateScheme(getDefaultStateScheme());
				sessionRepository.save(sessionWrapper);
				//Set the newly created session to Board
				sessionBoard.setSession(sessionWrapper);
				sessionBoardRepository.save(sessionBoard);
				sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
				if(sessionBoard.getSession().getAlmEnabled()) {//Project integrated with JIRA
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByJiraProjKeyNotNull());
				} else {//Project not integrated with JIRA
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
					sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
				}
			}
			sessionBoard.setLinkedBoards(linkedBoards);

			if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				sessionBoard.getSession().getAlmConfigurations().get(0).setAlmAccount(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().copyWithoutPwd());
			}
		}
		
		return sessionBoard;
	}

	private Item transform(Item vo) {
		return new Item(vo);
	}

	@RequestMapping("/activities/{id}")
	public List<ItemLog> getSessionBoardActvities(@PathVariable("id") String id){
		return itemLogRepository.findBySessionBoardOrderByCreatedOnDesc(new SessionBoard(id), new PageRequest(0,100));
	}

	@RequestMapping(value="/search/activities",method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getActvities(HttpServletRequest request,@RequestBody String requestPayload){
		
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String,Object>>(){ };
		HashMap<String, Object> reqbody = g.fromJson(requestPayload,T.getType());
		
		if(request.getParameter("page")!=null) {
			reqbody.put("page",request.getParameter("page"));
		}else {
			reqbody.put("page",0);
		}				
		
		reqbody.put("activies",planService.getActivitiesByTeamAndSprint((String)reqbody.get("searchString"),(String)reqbody.get("boardId"),(String)reqbody.get("teamId"),(String)reqbody.get("sprintId"),(Boolean)reqbody.get("isWebhook"),(Boolean)reqbody.get("isFreshen"),request.getParameter("page")));
	
		return new ResponseEntity<Object>(reqbody,HttpStatus.OK);
	}

	@RequestMapping(value="/search/errors",method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAlmErrors(@RequestBody String requestPayload){
		
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String,Object>>(){ };
		HashMap<String, Object> reqbody = g.fromJson(requestPayload,T.getType());
		return new ResponseEntity<Object>(almSyncService.searchAlmErrors((String)reqbody.get("searchString"),(String)reqbody.get("boardId"),(Boolean)reqbody.get("errFlag"),(Boolean)reqbody.get("warFlag")),HttpStatus.OK);
	}

	class PdfResponseWrapper{
		private SessionBoard board;
		private List<Item> items;
		public List<Item> getItems() {
			return items;
		}
		public void setItems(List<Item> items) {
			this.items = items;
		}
		public SessionBoard getBoard() {
			return board;
		}
		public void setBoard(SessionBoard board) {
			this.board = board;
		}
	}

	@RequestMapping("/board/export/pdf/prepare/{id}")
	public String prepareDataForPDF(@PathVariable("id") String id,HttpServletRequest request,HttpServletResponse response) {
		String result = "[]";
		try {
			if(PropertyValidator.isValid(id)) {
				SessionBoard board = sessionBoardRepository.findOne(id);
				List<Item> items = exportService.prepareDataForExport(id,board);
				if(PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getSession()) && PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
					for(int i = 0; i < board.getSession().getAlmConfigurations().size(); i++) {
						if(PropertyValidator.isValid(board.getSession().getAlmConfigurations().get(i).getAlmAccount())) {
							board.getSession().getAlmConfigurations().get(i).setAlmAccount(board.getSession().getAlmConfigurations().get(i).getAlmAccount().copyWithoutPwd());
						}
					}
				}
				Gson gson = new Gson();
				PdfResponseWrapper respWrapper = new PdfResponseWrapper();
				respWrapper.setBoard(board);
				respWrapper.setItems(items);
				result = gson.toJson(respWrapper, PdfResponseWrapper.class);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return result;
	}

	@RequestMapping("/userInfo")
	public User getUserInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			if (secureUser.getUserContextDTO() == null) {
				return null;
			}
			String baseURL = "";
			String host = request.getParameter("host");
			String protocol = request.getParameter("protocol");
			if (PropertyValidator.isValid(host) && PropertyValidator.isValid(protocol)) {
				baseURL = protocol + "//" + host;
				UserContextUtil.getUserContext().getCurrentCompany().setUrl(baseURL);
			}
			User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			LdapUser ldapUser = (LdapUser) secureUser.getUserContextDTO().getContextMap().get("ldapUser");
			Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
			Set<String> groups = new HashSet<String>();
			List<Config> configs = configRepository.findAll();
			boolean ldapAuthorization = false;
			if (PropertyValidator.isValid(configs) && PropertyValidator.isValid(configs.get(0).getLdapConfig())
					&& configs.get(0).getLdapConfig().isAuthorization()) {
				ldapAuthorization = true;
			}
			User userObject = userRepository.findOne(contextUser.getId());

			if (Boolean.TRUE.equals(getUserSyncDefaultData(userObject))) {
				createDefaultData(userObject,null);
			}

			if (PropertyValidator.isValid(ldapUser) && PropertyValidator.isValid(ldapUser.getGroups())
					&& PropertyValidator.isValid(ldapUser.getProvider())
					&& ldapUser.getProvider().equals("okta")) {
				groups.addAll(ldapUser.getGroups());

				List<Group> groupList = groupRepository.findByTitleInOrExternalReferenceIn(new ArrayList<>(groups),
						new ArrayList<>(groups));

				if (PropertyValidator.isValid(groupList)) {
					groups = new HashSet<>();
					for (Group group : groupList) {
						groups.add(group.getId());
					}
				}
			} else {
				if (PropertyValidator.isValid(UserContextUtil.getUserContext())
						&& UserContextUtil.getUserContext().isDebug() && PropertyValidator.isValid(ldapUser)) {
					if (PropertyValidator.isValid(ldapUser.getOtherAttributes())) {
						LOGGER.debug("ldap user attributes : : User Id :" + ldapUser.getId() + ": "
								+ Arrays.toString(ldapUser.getOtherAttributes().toArray()));
					} else {
						LOGGER.debug(
								"ldap user attributes : : User Id :" + ldapUser.getId() + ": " + "no other attributes");
					}
				}

				if (ldapAuthorization && PropertyValidator.isValid(ldapUser)
						&& PropertyValidator.isValid(ldapUser.getGroups())) {
					for (String gp : ldapUser.getGroups()) {
						String gpArr[] = gp.split(",");

						for (String gpStrArr : gpArr) {
							if (gpStrArr.startsWith("CN=")) {
								groups.add(gpStrArr.substring(gpStrArr.indexOf("=") + 1));
							}
						}
					}

					List<Group> groupList = groupRepository.findByTitleIn(new ArrayList<>(groups));

					if (PropertyValidator.isValid(groupList)) {
						groups = new HashSet<>();
						for (Group group : groupList) {
							groups.add(group.getId());
						}
					}
				}
			}
			if (PropertyValidator.isValid(userObject.getGroups())) {
				if (!PropertyValidator.isValid(groups)) {
					groups = new HashSet<>();
				}
				groups.addAll(userObject.getGroups());
			}
			if (!PropertyValidator.isValid(groups)) {
				groups = new HashSet<>();
			}
			contextUser.setGroups(groups);
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();

			List<UserCompany> ucomp = new ArrayList<>();
			for (int i = 0; i < userObject.getUserCompanies().size(); i++) {
				if (cid.equals(userObject.getUserCompanies().get(i).getCompany().getId())) {
					userObject.setIsAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					userObject.setIsSuperAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					if (PropertyValidator.isValid(UserContextUtil.getUserContext().getCurrentCompany())
							&& UserContextUtil.getUserContext().getCurrentCompany().isGuestEnabled() == true) {
						userObject.setIsGuest(userObject.getUserCompanies().get(i).getIsGuest());
					}
					contextUser.setIsAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					contextUser.setIsSuperAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					contextUser.setIsGuest(userObject.getUserCompanies().get(i).getIsGuest());
					ucomp.add(userObject.getUserCompanies().get(i));
				}
			}
			UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("user", contextUser);

			UserCompany userCompany = userObject.getUserCompanies().stream().filter(
					uCompany -> uCompany.getCompany().getId().equals(UserContextUtil.getUserContext().getCurrentCompany().getId()))
					.findFirst().orElse(null);

			if (PropertyValidator.isValid(userCompany.getCompany().getPaymentDetails())) {
				userCompany.getCompany().getPaymentDetails().setIntent_id(null);

				// Hiding customerId
				userCompany.getCompany().getPaymentDetails().setCustomerId(null);
			}
			userCompany.setPackageUsageDetails(userService.getPackageLimitCount(userCompany.getCompany()));
			userObject.setLoggedInUserCompany(userCompany);

			Set<WorkSpace> workSpaces = new HashSet<>();
			List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
			if (PropertyValidator.isValid(contextUser) && (contextUser.getIsAdmin() || contextUser.getIsSuperAdmin())) {
				workSpaces = Sets.newHashSet(workSpaceRepository.findAll());
				for (WorkSpace workSpace : workSpaces) {
					WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
					accessRole.setWorkSpace(workSpace);
					accessRole.setUser(new User(contextUser.getId()));
					workSpaceAccessRoles.add(accessRole);
				}
			} else {
			    List<WorkSpaceAccessRole> workSpaceAccessRolesNonAdmin = accessRoleRepository.findByUserOrGroupIn(userObject, new ArrayList<>(groups));

			    if (PropertyValidator.isValid(workSpaceAccessRolesNonAdmin)) {
			        Map<String, Set<String>> workspaceRestrictionsMap = new HashMap<>();

			        for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRolesNonAdmin) {
			            if(PropertyValidator.isValid(workSpaceAccessRole.getCustomView()) || PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())){
			            	
			            	Set<String> restrictions = null;
				            boolean unrestrictedRoleExists = false;

				            if (PropertyValidator.isValid(workSpaceAccessRole.getRoles())) {
				                for (Role role : workSpaceAccessRole.getRoles()) {
				                    Set<String> roleRestrictions = role.getRestrictions();

				                    if (PropertyValidator.isValid(roleRestrictions) && !roleRestrictions.isEmpty()) {
				                        if (restrictions == null) {
				                            restrictions = new HashSet<>(roleRestrictions);
				                        } else {
				                            restrictions.retainAll(roleRestrictions);
				                        }
				                    } else {
				                        unrestrictedRoleExists = true;
				                        break;
				                    }
				                }
				            }

				            if (unrestrictedRoleExists) {
				                restrictions = new HashSet<>(); 
				            }

				            if(PropertyValidator.isValid(workSpaceAccessRole.getCustomView())) {
				            	  if(null != workspaceRestrictionsMap.get(workSpaceAccessRole.getCustomView().getId())) {
				            		    Set<String> tempRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getCustomView().getId());
				            		    if(PropertyValidator.isValid(restrictions))restrictions.retainAll(tempRestrictions);
				            		}
				            	  workspaceRestrictionsMap.put(workSpaceAccessRole.getCustomView().getId(), restrictions);
				            } else if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
				                if (null != workspaceRestrictionsMap.get(workSpaceAccessRole.getWorkSpace().getId())) {
				                    Set<String> tempRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getWorkSpace().getId());
				                    if(PropertyValidator.isValid(restrictions))restrictions.retainAll(tempRestrictions); 
				                }
				                workspaceRestrictionsMap.put(workSpaceAccessRole.getWorkSpace().getId(), restrictions);
				            }				            
			            }
			            

			            // Create new WorkSpaceAccessRole and copy data
			            WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
			            if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
			                accessRole.setWorkSpace(new WorkSpace(workSpaceAccessRole.getWorkSpace().getId()));
			            }
			            if(PropertyValidator.isValid(workSpaceAccessRole.getCustomView())) {
			            	ObjectiveCustomView view = new ObjectiveCustomView();
			            	view.setId(workSpaceAccessRole.getCustomView().getId());
			            	accessRole.setCustomView(view);
			            }
			            if(PropertyValidator.isValid(workSpaceAccessRole.getSolutionArea())) {
			            	SolutionArea solutionArea = new SolutionArea();
			            	solutionArea.setId(workSpaceAccessRole.getSolutionArea().getId());
			            	accessRole.setSolutionArea(solutionArea);
			            }

			            accessRole.setUser(new User(userObject.getId()));

			            // Share the roles; their restrictions are set in the next loop
			            accessRole.setRoles(workSpaceAccessRole.getRoles());

			            if (workSpaceAccessRole.getGroup() != null) {
			                accessRole.setGroup(new Group(workSpaceAccessRole.getGroup().getId()));
			            }

			            // Add to final list
			            workSpaceAccessRoles.add(accessRole);
			        }
			        
			        for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRolesNonAdmin) {
			            if ((PropertyValidator.isValid(workSpaceAccessRole.getCustomView())
			                    || PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace()))
			                    && PropertyValidator.isValid(workSpaceAccessRole.getRoles())) {

			                for (Role role : workSpaceAccessRole.getRoles()) {
			                    Set<String> effectiveRestrictions = null;

			                    if (PropertyValidator.isValid(workSpaceAccessRole.getCustomView())) {
			                        effectiveRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getCustomView().getId());
			                    } else if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
			                        effectiveRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getWorkSpace().getId());
			                    }

			                    role.setRestrictions(effectiveRestrictions != null ? new HashSet<>(effectiveRestrictions) : new HashSet<>());
			                }
			            }
			        }
			        
			    }
			}

			userObject.setUserCompanies(ucomp);
			userObject.setAccessRoles(workSpaceAccessRoles);
			userObject.setPermissions(EnumPermission.getAllCodesList());
			userObject.setLdapUser((LdapUser) secureUser.getUserContextDTO().getContextMap().get("ldapUser"));
			String serverName = request.getServerName();

			long daysLeft = 0;
			if (env.getProperty("isLocalDeployment").equals("true") || !SystemUtil.isCloudDomain(serverName)) {
				if (PropertyValidator.isValid(appInitConfigRepository.findAll())) {
					userObject.setInstallationId(appInitConfigRepository.findAll().get(0).getKeySecrets());
				}
				String paymentKey = userCompany.getCompany().getPaymentKey();
				userObject.setPaymentKey(paymentKey);

				try {
					if (PropertyValidator.isValid(userCompany.getCompany().getPaymentKey())) {

						try {
							if (paymentKey.length() == 43) {
								paymentKey = new KhufiaKari().decryptOldKeys(paymentKey);
							} else {
								paymentKey = new KhufiaKari().decrypt(paymentKey);
							}
						} catch (Exception ex) {
							LOGGER.error(StringUtils.getTraceString(ex));
							throw new RuntimeException();
						}

						// Decrypted key: mode:userCount:expiry:duration[:guestUserCount[:enableArt]]
						String[] splitPaymentKey = paymentKey.split(":");
						String mode = splitPaymentKey[0];
						String userCount = splitPaymentKey[1];
						String expiry = splitPaymentKey[2];
						String duration = splitPaymentKey[3];
						String guestUserCount = null;		
						String enableArt = null;		
						boolean updateCompanyInRepository = false;
						if(splitPaymentKey.length > 4) {
							guestUserCount = splitPaymentKey[4];
						}	
						if(splitPaymentKey.length > 5) {
							enableArt = splitPaymentKey[5];
						}
						
						Date expiryDate = new Date(Long.parseLong(expiry));

						if ("trial".equals(mode)) {
							company.setNextPaymentDate(null);
							PaymentPackageConfig packageConfig = new PaymentPackageConfig();
							packageConfig.setAllTrue();
							if (PropertyValidator.isValid(company.getPaymentPackageConfig())) {
								packageConfig
										.setConfidenceVote(company.getPaymentPackageConfig().getConfidenceVote());
								packageConfig
										.setPrivacyStatement(company.getPaymentPackageConfig().getPrivacyStatement());
								packageConfig.setOrgFlags(company.getPaymentPackageConfig().getOrgFlags());

							}
							company.setPaymentPackageConfig(packageConfig);
							company.setExpiryDate(expiryDate);
							companyRepository.save(company);

						} else if ("paid-p".equals(mode) || "paid".equals(mode)) {
							company.setNextPaymentDate(expiryDate);
							PaymentPackageConfig packageConfig = new PaymentPackageConfig();
							packageConfig.setAllTrue();
							if (PropertyValidator.isValid(company.getPaymentPackageConfig())) {
								packageConfig
										.setConfidenceVote(company.getPaymentPackageConfig().getConfidenceVote());
								packageConfig
										.setPrivacyStatement(company.getPaymentPackageConfig().getPrivacyStatement());
								packageConfig.setOrgFlags(company.getPaymentPackageConfig().getOrgFlags());

							}
							company.setPaymentPackageConfig(packageConfig);
							company.setExpiryDate(null);
							companyRepository.save(company);

						} else if ("paid-s".equals(mode)) {
							company.setNextPaymentDate(expiryDate);
							PaymentPackageConfig packageConfig = new PaymentPackageConfig();
							packageConfig.setAllFalse();
							if (PropertyValidator.isValid(company.getPaymentPackageConfig())) {
								packageConfig
										.setConfidenceVote(company.getPaymentPackageConfig().getConfidenceVote());
								packageConfig
										.setPrivacyStatement(company.getPaymentPackageConfig().getPrivacyStatement());
								packageConfig.setOrgFlags(company.getPaymentPackageConfig().getOrgFlags());

							}
							company.setPaymentPackageConfig(packageConfig);
							company.setExpiryDate(null);
							companyRepository.save(company);
						}

						if (company.getUserCount() != Long.parseLong(userCount)) {
							company.setUserCount(Long.parseLong(userCount));
							companyRepository.save(company);
						}	
						if(PropertyValidator.isValid(guestUserCount)) {
							long guestUserCountValue = Long.parseLong(guestUserCount);
							if (company.getGuestUserCount() != guestUserCountValue) {
								if(guestUserCountValue > 0) {
									company.setGuestUserCount(guestUserCountValue);
									company.setGuestEnabled(true);
								}else {
									company.setGuestEnabled(false);
								}
								updateCompanyInRepository = true;
							}
						}else {
							company.setGuestEnabled(false);
							updateCompanyInRepository = true;
						}
						if(PropertyValidator.isValid(enableArt)) {
							boolean isEnableArt = "Yes".equalsIgnoreCase(enableArt);
						    company.setEnableArt((company.isEnableArt() == isEnableArt ? company.isEnableArt(): isEnableArt));
						}
						if (company.getDuration() != Long.parseLong(duration)) {
							company.setDuration(Long.parseLong(duration));
							companyRepository.save(company);
						}
						userCompany.setCompany(company);
						if(updateCompanyInRepository) {
							companyRepository.save(company);
						}
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					throw new RuntimeException(e);
				}

			}

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			if (PropertyValidator.isValid(userCompany.getCompany().getExpiryDate())) {
				Date expiryDate = userCompany.getCompany().getExpiryDate();
				expiryDate = DateUtils.addDays(expiryDate, 1);

				long diff = expiryDate.getTime() - cal.getTime().getTime();

				if (diff > 0) {
					daysLeft = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
				} else {
					daysLeft = -1;
				}
			} else if (PropertyValidator.isValid(userCompany.getCompany().getNextPaymentDate())) {
				Date nextPaymentDate = userCompany.getCompany().getNextPaymentDate();
				nextPaymentDate = DateUtils.addDays(nextPaymentDate, 1);

				long diff = nextPaymentDate.getTime() - cal.getTime().getTime();
				if (diff < 0) {
					daysLeft = -4;
				} else {
					daysLeft = -2;
				}
			} else {
				daysLeft = -2;
			}

			if (daysLeft == 0) {
				daysLeft = -1;
			}

			if (!SystemUtil.isCloudDomain(serverName) && !PropertyValidator.isValid(userCompany.getCompany().getPaymentKey())) {
				daysLeft = -3;
			}

			if (daysLeft == 0) {
				daysLeft = -1;
			}
			userObject.setTrialDaysLeft(daysLeft);

			KendisStats kendisStat = kendisStatsRepository
					.findByCompanyId(UserContextUtil.getUserContext().getCurrentCompanyId());

			if ((PropertyValidator.isValid(kendisStat) && PropertyValidator.isValid(kendisStat.getSurveyData()))
					|| env.getProperty("isLocalDeployment").equals("true")) {
				userObject.setFilledUpSurvey(true);
			}
			if (company.getNextPaymentDate() != null) {
				userObject.setIsPaid(true);
			} else {
				userObject.setIsPaid(false);
			}

			userObject.setPassword(null);
			String intercomSec = env.getProperty("intercomm.sec");
			if (PropertyValidator.isValid(intercomSec)) {
				userObject.setIntercomUserHash(EncDecUtility.getHash256(intercomSec, userObject.getUserName()));
			}

			// update lastLogin date of the logged-in user for the current company
			String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
			User loggedInUser = userRepository
					.findByUserNameIgnoreCase(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
			for (UserCompany uc : loggedInUser.getUserCompanies()) {
				if (uc.getCompany().getId().equals(companyId)) {
					uc.setLastLogin(new Date());
				}
			}
			// reset the login attempts of that user and save to userRepository
			loggedInUser.setTressPassCount(0);
			userRepository.save(loggedInUser);

			// refresh the company's usage stats in the background
			if (!env.getProperty("isLocalDeployment").equals("true")) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Gson gson = new Gson();
							Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
							Date signupDate = company.getCreatedOn();
							Date expiryDate = company.getExpiryDate();
							Date nextPaymentDate = company.getNextPaymentDate();
							Boolean isManualPayment = (company.getPaymentDetails() == null)
									&& (company.getNextPaymentDate() != null);
							KendisStats kendisStats = kendisStatsRepository.findByCompanyId(company.getId());
							Map<String, Object> statsMap = new HashMap<String, Object>();
							if (!PropertyValidator.isValid(kendisStats)) {
								kendisStats = new KendisStats();
							} else {
								String statsMapStr = kendisStats.getStats();
								TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
								};
								statsMap = gson.fromJson(statsMapStr, T.getType());
							}
							statsMap.put("signupDate", signupDate);
							statsMap.put("expiryDate", expiryDate);
							statsMap.put("nextPaymentDate", nextPaymentDate);
							statsMap.put("isManualPayment", isManualPayment);
							statsMap.put("name", company.getName());
							statsMap.put("prefix", company.getUrlPrefix());
							if (PropertyValidator.isValid(loggedInUser.getContact()))
								kendisStats.setContact(loggedInUser.getContact());
							kendisStats.setCompanyId(company.getId());
							kendisStats.setStats(gson.toJson(statsMap));
							kendisStats.setLastActive(new Date());
							kendisStatsRepository.save(kendisStats);
						} catch (Exception ex) {
							LOGGER.error(StringUtils.getTraceString(ex));
						}
					}
				}).start();
			}
			List<AlmAccount> accounts = aLMSyncService.fetchJiraAccount(true);
			if (PropertyValidator.isValid(accounts) && PropertyValidator.isValid(userObject.getAlmCredentials())) {
				AlmAccUser accUser = userObject.getAlmCredentials().get(0);
				boolean almAccountFound = false;
				for (AlmAccount account : accounts) {
					if (accUser.getAlmAccId().equals(account.getId())) {
						almAccountFound = true;
					}
				}
				if (!almAccountFound) {
					userObject.getAlmCredentials().remove(0);
				}
			}
			
			if (!isFeatureConfigMetaSynced(EnumFeatureConfigMeta.PIAGENDA.getCode())) {
				LOGGER.debug("PI Agenda config not found adding meta");
				setFeatureConfigMetaSynced(EnumFeatureConfigMeta.PIAGENDA.getCode());
			}

			return userObject;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
	}

	/**
	 * Changes the state of a session board by copying the board, its containers,
	 * team containers, links, items and sprint velocities into a new board.
	 */
	@RequestMapping(path = "/changeState1")
	public SessionBoard changeState1(@RequestBody SessionBoard requestBoard) {
		String boardId = requestBoard.getId();
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<>();

		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		if(!PropertyValidator.isValid(savedSessionBoard.getState())) {
			savedSessionBoard.setState(new State(stateId));
			sessionBoardRepository.save(savedSessionBoard);
			return savedSessionBoard;
		}
		
		List<Team> newTeams= savedSessionBoard.getTeams();
		List<Container> newContainers= savedSessionBoard.getContainers();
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
						Optional<TeamContainer> duplicateTc = newTeamContainers.stream()
								.filter(x -> tc.getId().equals(x.getId())).findFirst();
						if(!duplicateTc.isPresent()) {
							newTeamContainers.add(tc);
						}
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
		
		newContainers.forEach(f->{
			f.setDuplicateOfId(f.getId());
			if(!PropertyValidator.isValid(f.getOriginItemId())) {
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
		
		
		newContainers = containerRepository.save(newContainers);
		
		

		List<TeamContainer> modTeamContainers = new ArrayList<>();

		for (TeamContainer tc : newTeamContainers) {
			Optional<Container> container = newContainers.stream()
					.filter(x -> tc.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
			tc.setContainer(container.get());
			modTeamContainers.add(tc);

		}
		modTeamContainers.forEach(f->{
			f.setDuplicateOfId(f.getId());
			if(!PropertyValidator.isValid(f.getOriginItemId())) {
				f.setOriginItemId(f.getId());
			}
			
			f.setId(null);
			
		});
	
		List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<>(modTeamContainers), 100);
		
		List<TeamContainer> tempModTeamContainers = new ArrayList<>();
		
		for ( List<TeamContainer> subSetModTeamContainer: subSetsModTeamContainers) {
			tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
			LOGGER.debug(" subSetModTeamContainer....  ");
		}
		modTeamContainers = tempModTeamContainers;
		
		HashMap<String, String> itemIdsMap = new HashMap<>();
		
		List<ItemLink> newItemLinksNotNullList = new ArrayList<>();
		
		for (ItemLink itemLink : newItemLinks) {
			if(itemLink != null) {
				Optional<TeamContainer> srcTc = modTeamContainers.stream()
						.filter(x -> itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId())).findFirst();
				Optional<TeamContainer> targetTc = modTeamContainers.stream()
						.filter(x -> itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId())).findFirst();
				
				if(srcTc.isPresent()) {
					itemLink.setSourceTeamContainerId(srcTc.get().getId());
					if(PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						if(itemIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
							itemLink.setSourceUserStoryId(itemIdsMap.get(itemLink.getSourceUserStoryId()));
						}else {
							String newUserStoryId = ObjectId.get().toString();
							itemIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
							itemLink.setSourceUserStoryId(newUserStoryId);
						}
						
					}
					if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
						if(itemIdsMap.containsKey(itemLink.getSourceItemId())) {
							itemLink.setSourceItemId(itemIdsMap.get(itemLink.getSourceItemId()));
						}else {
							String newItemId = ObjectId.get().toString();
							itemIdsMap.put(itemLink.getSourceItemId(), newItemId);
							itemLink.setSourceItemId(newItemId);
						}
					}
					if(PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						if(itemIdsMap.containsKey(itemLink.getSourceFeatureId())) {
							itemLink.setSourceFeatureId(itemIdsMap.get(itemLink.getSourceFeatureId()));
						}else {
							String newItemId = ObjectId.get().toString();
							itemIdsMap.put(itemLink.getSourceFeatureId(), newItemId);
							itemLink.setSourceFeatureId(newItemId);
						}
					}
						
				}

				
				
				if(targetTc.isPresent()) {
					itemLink.setTargetTeamContainerId(targetTc.get().getId());	
					if(PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						if(itemIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
							itemLink.setTargetUserStoryId(itemIdsMap.get(itemLink.getTargetUserStoryId()));
						}else {
							String newUserStoryId = ObjectId.get().toString();
							itemIdsMap.put(itemLink.getTargetUserStoryId(), newUserStoryId);
							itemLink.setTargetUserStoryId(newUserStoryId);
						}
						
					}
					if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
						if(itemIdsMap.containsKey(itemLink.getTargetItemId())) {
							itemLink.setTargetItemId(itemIdsMap.get(itemLink.getTargetItemId()));
						}else {
							String newItemId = ObjectId.get().toString();
							itemIdsMap.put(itemLink.getTargetItemId(), newItemId);
							itemLink.setTargetItemId(newItemId);
						}
					}
					if(PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						if(itemIdsMap.containsKey(itemLink.getTargetFeatureId())) {
							itemLink.setTargetFeatureId(itemIdsMap.get(itemLink.getTargetFeatureId()));
						}else {
							String newItemId = ObjectId.get().toString();
							itemIdsMap.put(itemLink.getTargetFeatureId(), newItemId);
							itemLink.setTargetFeatureId(newItemId);
						}
					}
					
				}
				itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
				itemLink.setDuplicateOfId(itemLink.getId());
				itemLink.setId(null);
				newItemLinksNotNullList.add(itemLink);
			}
		}
		
		List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<>(newItemLinksNotNullList), 100);
		for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
			itemLinkRepository.save(subSetNewItemLinksNotNullList);
			LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
		}
		
		SessionBoard newSessionBoard = new SessionBoard();
		if(PropertyValidator.isValid(requestBoard.getState().getIsFinal()) && requestBoard.getState().getIsFinal()){
			newSessionBoard.setStatus(SessionBoard.CLOSED);
		}else{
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
		
		if(savedSessionBoard.getSession().getAlmEnabled()) {
			List<ItemSyncMapper> mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
			if(PropertyValidator.isValid(mappers)) {
				for (ItemSyncMapper itemSyncMapper : mappers) {
					itemSyncMapper.setSessionBoard(newSessionBoard);
					Optional<Container> container = newContainers.stream()
							.filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
					if(container.isPresent()) {
						itemSyncMapper.setContainer(container.get());
					}
				}
				
				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<>(mappers), 100);
				
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers....  ");
				}
				
				
			}
		}
		List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
		tsvList.forEach(f->f.setDuplicateOfId(f.getId()));
		for (TeamSprintVelocity newTsv : tsvList) {
			Optional<Container> container = newContainers.stream()
					.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId())).findFirst();
			if(container.isPresent()) {
				newTsv.setSprintId(container.get().getId());
			}
			newTsv.setId(null);
			newTsv.setSessionBoardId(newSessionBoard.getId());
		}
		
		List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<>(tsvList), 100);
		for(List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
			teamSprintVelocityRepository.save(subSetTSVList);
			LOGGER.debug(" subSetTSVList....  ");
		}
		List<SessionBoard> newSessionBoardList = new ArrayList<>();
		newSessionBoardList.add(newSessionBoard);
		
		for (Item item : items) {
			if(PropertyValidator.isValid(item.getTeamContainers())) {
				for (TeamContainer tc : item.getTeamContainers()) {
					for (TeamContainer xtc : modTeamContainers) {
						if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc)) {
							if(tc.getId().equals(xtc.getDuplicateOfId())) {
								tc.setId(xtc.getId());
							}
							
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
		newItems.forEach(item->{
			String newItemId = ObjectId.get().toString();
			oldIdsMap.put(item.getId(), newItemId);
			item.setDuplicateOfId(item.getId());
			if(!PropertyValidator.isValid(item.getOriginItemId())) {
				item.setOriginItemId(item.getId());
			}
			if(itemIdsMap.containsKey(item.getId())) {
				oldIdsMap.put(item.getId(), itemIdsMap.get(item.getId()));
				item.setId(itemIdsMap.get(item.getId()));
			}else {
				item.setId(newItemId);
			}
			item.setSuspendActivity(true);
			if(PropertyValidator.isValid(item.getJiraDependencies())) {
				for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
					if(!PropertyValidator.isValid(itemJiraDependency)) {
						continue;
					}
					if(PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
						 itemJiraDependency.setId(null);
						 itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
					}
					if(PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
						 itemJiraDependency.setId(null);
						 itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
					}
					itemJiraDependencies.add(itemJiraDependency);
				}
			}
			
			itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
		});
		
		if(PropertyValidator.isValid(itemJiraDependencies)) {
			List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<>(itemJiraDependencies), 100);
			for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
				itemJiraDependencyRepository.save(subSetItemJiraDependencies);
				LOGGER.debug(" subSetItemJiraDependencies....  ");
			}
		}
		
		List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<>(newItems), 100);
		
		List<Item> tempNewItems = new ArrayList<>();
		
		for (List<Item> subSetNewItems : subSetsNewItems) {
			tempNewItems.addAll(itemRepository.save(subSetNewItems));
			LOGGER.debug(" subSetNewItems....  ");
		}
		newItems = tempNewItems;
		
		List<Item> itemsWithParent = new ArrayList<>();
		int ind = 0;
		for (Item item : newItems) {
			if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent())) {
				if(itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}
				LOGGER.debug(" Item.USER_STORY.equals(item.getType()) loop....  " + (ind++));
			}
		}
		List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<>(itemsWithParent), 100);
		for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
			itemRepository.save(subSetItemsWithParent);
			LOGGER.debug(" subSetItemsWithParent....  ");
		}
		
		newSessionBoard.copyObjectives(itemDuplicateOfMap);
		customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
		customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
		customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
		customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(),newSessionBoard.getId());
		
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

      @ResponseBody
  @RequestMapping(value = "/changeState")
  public ResponseEntity<Object> changeState(@RequestBody String request) {

    Thread stateChangeThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Gson gson = new Gson();
        Type T = new TypeToken<HashMap<String,Object>>(){}.getType();
        HashMap<String,Object> reqbody=gson.fromJson(request, T);
        new HashMap<String, Object>();
        /* request parameters */
        String boardId = (String) reqbody.get("boardId");
        String stateId = (String) reqbody.get("stateId");
        Boolean isFinalState = (Boolean) reqbody.get("isFinalState");
        String metaMap = (String) reqbody.get("metaMap");
        String requestId = (String) reqbody.get("requestId");
        String syncId = (String) reqbody.get("syncId");
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
        HashMap<String, String> featureIdsMap = new HashMap<String, String>();

        List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
        List<ItemLink> newSolutionSourceItemLinks = new ArrayList<ItemLink>();
        List<ItemLink> newSolutionTargetItemLinks = new ArrayList<ItemLink>();
        List<ItemLink> solutionItemLinks = new ArrayList<ItemLink>();
        List<Item> items = new ArrayList<Item>();
        List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();
        List<String> containerIds = new ArrayList<String>();
        Map<String, String> containerIdsMap = new HashMap<String, String>();
        SessionBoard savedSessionBoard = null;
        List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
        savedSessionBoard = sessionBoardRepository.findOne(boardId);

        SessionBoard newSessionBoard = new SessionBoard();
        newSessionBoard.setId(ObjectId.get().toString());

        /* If the board has no state yet */
        if (!(PropertyValidator.isValid(savedSessionBoard.getState()))) {
          /* set the state on the board itself instead of creating a new board */
          savedSessionBoard.setState(new State(stateId));
          sessionBoardRepository.save(savedSessionBoard);

          responseJson.put("sessionBoard", savedSessionBoard);
          JSONObject pushJson = new JSONObject();
          /*Sending the response back to the group*/
          try {
            pushJson.put("newStateId", stateId);
            pushJson.put("newBoardId", savedSessionBoard.getId());
            pushJson.put("metaMap", metaMap);
            pushJson.put("success", true);
          } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));

          }
          KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
          return;
       }
       try {
        /* Locks the Session until State change operation is completed */
           String currentSessionId = savedSessionBoard.getSession().getId();
           customRepositoryImpl.checkIfSessionLocked(currentSessionId, "State Change");
           /*checks if there is already a parent existing for this board
        * Not allowing multiple State changes on the same session*/
          if(PropertyValidator.isValid(savedSessionBoard.getParentBoard())) {
            throw new BradevanJiraException(Integer.parseInt(HttpStatus.IM_USED.toString()), "This State has already been saved.");
          }

          List<Team> newTeams = savedSessionBoard.getTeams();

          List<Container> newContainers = savedSessionBoard.getContainers();
      /* get items from the original session board that is being duplicated */

          sessionBoards.add(savedSessionBoard);

          items = itemRepository.findBySessionBoardsIn(sessionBoards);

          for (Item item : items) {
            List<TeamContainer> teamContainers = item.getTeamContainers();
            if (PropertyValidator.isValid(teamContainers)) {
              for (TeamContainer tc : teamContainers) {
                if (PropertyValidator.isValid(tc)) {
                  Optional<TeamContainer> duplicateTca = newTeamContainers.stream().filter(x -> tc.getId().equals(x.getId())).findFirst();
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

          /* duplicate containers, to be used in the duplicate session */
          newContainers.forEach(f -> {
            String newContainerId = ObjectId.get().toString();
            containerIds.add(f.getId());
            containerIdsMap.put(f.getId(), newContainerId);
            f.setDuplicateOfId(f.getId());
            if (!PropertyValidator.isValid(f.getOriginItemId())) { // adding origin item id
              f.setOriginItemId(f.getId());
            }
            f.setId(newContainerId);
          });
          RiskRegister riskRegiter = savedSessionBoard.getSession().getRiskRegister();
          if (PropertyValidator.isValid(riskRegiter)) {
            List<Risk> risks = riskRepository.findByRiskRegister(riskRegiter);
            if (PropertyValidator.isValid(risks)) {
              ArrayList<Risk> risksToSave = new ArrayList<>();
              for (Risk risk : risks) {
                if (PropertyValidator.isValid(risk.getBoardSprints())) {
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
      /* get team containers based on containers , team containers reference containers */
      /* update new team containers later with container ids that are duplicated */

          List<ItemLink> solutionEpicItemsLinks = itemLinkRepository.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds, containerIds, true);

          List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();

          for (TeamContainer tc : newTeamContainers) {
            if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(tc.getContainer()) && PropertyValidator.isValid(tc.getContainer().getId())) {
              for (Container newContainer : newContainers) {
                if (tc.getContainer().getId().equals(newContainer.getDuplicateOfId())) {
                  tc.setContainer(newContainer);
                }
              }
              modTeamContainers.add(tc);
            }
          }
          modTeamContainers.forEach(f -> {
            f.setDuplicateOfId(f.getId());
            if (!PropertyValidator.isValid(f.getOriginItemId())) {
              f.setOriginItemId(f.getId());
            }
            f.setId(ObjectId.get().toString());
          });

          /* create duplicated item links */
          List<ItemLink> newItemLinksNotNullList = new ArrayList<ItemLink>();
          List<ItemLink> newSolutionItemLinksNotNullList = new ArrayList<ItemLink>();
          for (ItemLink itemLink : newItemLinks) {
            if (itemLink != null) {
              Optional<TeamContainer> srcTc = modTeamContainers.stream()
                  .filter(x -> itemLink.getSourceTeamContainerId() != null && itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId())).findFirst();

              Optional<TeamContainer> targetTc = modTeamContainers.stream()
                  .filter(x -> itemLink.getTargetTeamContainerId() != null && itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId())).findFirst();


              if (srcTc.isPresent()) {
                itemLink.setSourceTeamContainerId(srcTc.get().getId());
                if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
                  if (userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
                    itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
                  } else {
                    String newUserStoryId = ObjectId.get().toString();
                    userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
                    itemLink.setSourceUserStoryId(newUserStoryId);
                  }
                }
                if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
                  if (featureIdsMap.containsKey(itemLink.getSourceItemId())) {
                    itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
                  } else {
                    String newItemId = ObjectId.get().toString();
                    featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
                    itemLink.setSourceItemId(newItemId);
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
                if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
                  if (featureIdsMap.containsKey(itemLink.getTargetItemId())) {
                    itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
                  } else {
                    String newItemId = ObjectId.get().toString();
                    featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
                    itemLink.setTargetItemId(newItemId);
                  }
                }
              }
              itemLink.setOriginItemId(((itemLink.getOriginItemId() == null) ? itemLink.getId() : itemLink.getOriginItemId()));
              itemLink.setDuplicateOfId(itemLink.getId());
              itemLink.setSessionBoardId(newSessionBoard.getId());
              itemLink.setId(ObjectId.get().toString());
              newItemLinksNotNullList.add(itemLink);
            }
          }

          HashMap<String, ItemLink> solutionLinkMap = new HashMap<>();
          for (ItemLink itemLink: newSolutionSourceItemLinks) {
            if (itemLink != null) {
              if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
                if (featureIdsMap.containsKey(itemLink.getSourceItemId())) {
                  itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
                } else {
                  String newItemId = ObjectId.get().toString();
                  featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
                  itemLink.setSourceItemId(newItemId);
                }
                solutionLinkMap.put(itemLink.getId(), itemLink);
              }
              newSolutionItemLinksNotNullList.add(itemLink);
            }
          }
          for (ItemLink _itemLink: newSolutionTargetItemLinks) {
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
              if (!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId()))) {
                newSolutionItemLinksNotNullList.add(itemLink);
                solutionLinkMap.put(itemLink.getId(), itemLink);
              }
            }
          }
          for (ItemLink _itemLink: solutionEpicItemsLinks) {
            ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
            if (itemLink == null) {
              itemLink = _itemLink;
            }
            if (itemLink != null) {
              boolean linkUpdated = false;
              if (PropertyValidator.isValid(itemLink.getSourceContainerId()) && containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
                itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
                linkUpdated = true;
              }
              if (PropertyValidator.isValid(itemLink.getTargetContainerId()) && containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
                itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
                linkUpdated = true;
              }
              if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) && linkUpdated) {
                newSolutionItemLinksNotNullList.add(itemLink);
                solutionLinkMap.put(itemLink.getId(), itemLink);
              }
            }
          }
          solutionLinkMap = null;
          if (Boolean.TRUE.equals(isFinalState)) {
            newSessionBoard.setStatus(SessionBoard.CLOSED);
          } else {
            newSessionBoard.setStatus(SessionBoard.OPEN);
          }
          newSessionBoard.setState(new State(stateId));
          newSessionBoard.setContainers(newContainers);
          newSessionBoard.setTeams(newTeams);
          /* set team sequence */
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

          List<ItemSyncMapper> mappers = null;
          if (Boolean.TRUE.equals(savedSessionBoard.getSession().getAlmEnabled())) {
            mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
            if (PropertyValidator.isValid(mappers)) {
              for (ItemSyncMapper itemSyncMapper : mappers) {
                itemSyncMapper.setSessionBoard(newSessionBoard);
                Optional<Container> container = newContainers.stream().filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
                if (container.isPresent()) {
                  itemSyncMapper.setContainer(container.get());
                }
              }
            }
          }

          List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
          tsvList.forEach(f -> {
            f.setDuplicateOfId(f.getId());
          });
          for (TeamSprintVelocity newTsv: tsvList) {
            Optional<Container> container = newContainers.stream().filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId())).findFirst();
            if (container.isPresent()) {
              newTsv.setSprintId(container.get().getId());
            }
            newTsv.setId(ObjectId.get().toString());
            newTsv.setSessionBoardId(newSessionBoard.getId());
          }

          List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
          newSessionBoardList.add(newSessionBoard);

          List<Item> newItems = new ArrayList<Item>();

          for (Item item : items) {

            if (PropertyValidator.isValid(item.getTeamContainers())) {
          /*
           * update team container id's , get the team containers from
           * modTeamContainers , and replace the id 's with the
           * new team containers id
           */
              for (TeamContainer tc : item.getTeamContainers()) {
                for (TeamContainer xtc : modTeamContainers) {
                  if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc)) {
                    if (tc.getId().equals(xtc.getDuplicateOfId())) {
                      tc.setId(xtc.getId());
                    }
                  }
                }
              }
            }
            item.setSessionBoards(newSessionBoardList);
            newItems.add(item);
          }

          List<TeamSprintDependencyLimit> dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(savedSessionBoard.getSession().getId());
          if (PropertyValidator.isValid(dependencyLimit)) {
            for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {
              Optional<Container> container = newContainers.stream().filter(x -> (teamSprintLimit != null &&
                  teamSprintLimit.getSprintId() != null && teamSprintLimit.getSprintId().equals(x.getDuplicateOfId()))).findFirst();
              if (container.isPresent()) {
                teamSprintLimit.setSprintId(container.get().getId());
              }
            }
            TeamSprintDependencyLimitRepository.save(dependencyLimit);
          }

          List<Item> itemsWithParent = new ArrayList<Item>();
          List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();


          Map<String, String> oldIdsMap = new HashMap<String, String>();
          Map<String, String> itemDuplicateOfMap = new HashMap<String, String>();
          for (Item item: newItems) {
            String newItemId = ObjectId.get().toString();
            oldIdsMap.put(item.getId(), newItemId);
            item.setDuplicateOfId(item.getId());
            if (!PropertyValidator.isValid(item.getOriginItemId())) { // adding origin item id
              item.setOriginItemId(item.getId());
            }
            if (Item.USER_STORY.equals(item.getType())) {
              if (userstoryIdsMap.containsKey(item.getId())) {
                oldIdsMap.put(item.getId(), userstoryIdsMap.get(item.getId()));
                item.setId(userstoryIdsMap.get(item.getId()));
              } else {
                oldIdsMap.put(item.getId(), newItemId);
                item.setId(newItemId);
              }
            } else {
              if (featureIdsMap.containsKey(item.getId())) {
                oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
                item.setId(featureIdsMap.get(item.getId()));
              } else {
                oldIdsMap.put(item.getId(), newItemId);
                item.setId(newItemId);
              }
            }
            item.setSuspendActivity(true); //  making item inaccessible for user activity
            itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
          }
          int ind = 0;
          for (Item item: newItems) {
            if (Item.USER_STORY.equals(item.getType())) {
              if (PropertyValidator.isValid(item.getParent()) && itemDuplicateOfMap.containsKey(item.getParent().getId())) {
                item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
                itemsWithParent.add(item);
              }
            }

          /* add jira dependencies */
            if (PropertyValidator.isValid(item.getJiraDependencies())) {
              for (ItemJiraDependency itemJiraDependency: item.getJiraDependencies()) {
                if (PropertyValidator.isValid(itemJiraDependency)) {
                  if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
                    itemJiraDependency.setId(ObjectId.get().toString());
                    itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
                  }
                  if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
                    itemJiraDependency.setId(ObjectId.get().toString());
                    itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
                  }
                  itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
                  itemJiraDependencies.add(itemJiraDependency);

                }
              }
            }
          }
          /* copy the objectives to the new board */
          newSessionBoard.copyObjectives(itemDuplicateOfMap);

          /* point the risks' linked items to the duplicated items */
          RiskRegister linkedRiskRegister = savedSessionBoard.getSession().getRiskRegister();
          List<Risk> linkedRisks = null;
          if (PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId())) {
            linkedRisks = riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
            for (Risk risk : linkedRisks) {
              List<String> linkedItemIds = risk.getLinkedItemsIds();
              if (PropertyValidator.isValid(linkedItemIds)) {
                for (int i = 0; i < linkedItemIds.size(); i++) {
                  if (linkedItemIds.get(i) != null && itemDuplicateOfMap != null &&
                      itemDuplicateOfMap.get(linkedItemIds.get(i)) != null && risk.getLinkedItemsById() != null &&
                      risk.getLinkedItemsById().get(linkedItemIds.get(i)) != null) {
                    HashMap<String, Object> linkedItemById = (HashMap<String, Object>) risk.getLinkedItemsById().get(linkedItemIds.get(i));
                    risk.getLinkedItemsById().remove(linkedItemIds.get(i));
                    linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
                    risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);
                  }
                }
              }
            }
            if (PropertyValidator.isValid(linkedRisks)) {
              List<List<Risk>> subSetsLinkedRisks = Lists.partition(new ArrayList<Risk>(linkedRisks), 100);
              List<Risk> tempLinkedRisks = new ArrayList<Risk>();
              for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
                tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
                LOGGER.debug(" subSetsLinkedRisks ....  ");
              }
            }
          }


          LOGGER.debug(" Before stateChangeForBaseItems....  ");
          planService.stateChangeForBaseItems(oldIdsMap, currentSessionId);
          LOGGER.debug(" After stateChangeForBaseItems....  ");
          List<Container> savedContainers;
          List<TeamContainer> savedModTeamContainers;
          if(PropertyValidator.isValid(newContainers)){
            savedContainers = containerRepository.save(newContainers);
          }
          if (PropertyValidator.isValid(modTeamContainers)) {
            List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<TeamContainer>(modTeamContainers), 100);
            List<TeamContainer> tempModTeamContainers = new ArrayList<TeamContainer>();
            for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
              tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
              LOGGER.debug(" subSetModTeamContainer....  ");
            }
            savedModTeamContainers = tempModTeamContainers;
          }

          if (PropertyValidator.isValid(newItemLinksNotNullList)) {
            List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newItemLinksNotNullList), 100);
            for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
              itemLinkRepository.save(subSetNewItemLinksNotNullList);
              LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
            }
          }

          if (PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
            List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newSolutionItemLinksNotNullList), 100);
            for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
              itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
              LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
            }
          }

          newSessionBoard = sessionBoardRepository.save(newSessionBoard);
          if (PropertyValidator.isValid(mappers)) {
            List<List<ItemSyncMapper>> subSetsMappers = Lists .partition(new ArrayList<ItemSyncMapper>(mappers), 100);
            for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
              itemSyncMapperRepository.save(subSetMappers);
              LOGGER.debug(" subSetMappers....  ");
            }
          }

          if (PropertyValidator.isValid(tsvList)) {
            List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
            for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
              teamSprintVelocityRepository.save(subSetTSVList);
              LOGGER.debug(" subSetTSVList....  ");
            }
          }

          if (PropertyValidator.isValid(itemJiraDependencies)) {
            List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<ItemJiraDependency>(itemJiraDependencies), 100);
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
          //set parent ref in child
          customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
          //lock original session board
          customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
          // save the new board id in parent session reference
          customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
          customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());
          newSessionBoard = sessionBoardRepository.save(newSessionBoard);
          customRepositoryImpl.removeSessionLock(currentSessionId);
          /*For multi user message to be sent to other users*/
          JSONObject pushJson = new JSONObject();
          /*Sending the response back to the group*/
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

          KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
      } catch (Exception e) {
        LOGGER.error(StringUtils.getTraceString(e));
        AlmError almerr = new AlmError();
        JSONObject pushJson = new JSONObject();
        if(e instanceof BradevanJiraException) {
          BradevanJiraException vJe = (BradevanJiraException) e;
          //If already locked by other thread/user
          if(HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
            almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
          }
          //If State already saved
          else if(HttpStatus.IM_USED.toString().equals(String.valueOf(vJe.getCode()))) {
            pushJson.put("newBoardId", savedSessionBoard.getParentBoard());
            almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
            customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
          }
          else {
            almerr.setHttpErrorCode(400);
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
          KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
        } catch (JSONException je) {
          LOGGER.error(StringUtils.getTraceString(je));
        }
      }

      }
    });
    stateChangeThread.start();
    return new ResponseEntity<>("success", HttpStatus.OK);
  }

    @RequestMapping(value = "/duplicateSession", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> duplicateSession(@RequestBody Map<String, Object> paramMap){
        try{
            HashMap<String,Object> responseJson=new HashMap<String,Object>();
            Gson gson = new Gson();
            String sessionBoardIdToBeCopied=(String)paramMap.get("id");
            String sessionName=(String)paramMap.get("name");
            String linkRegister=(String)paramMap.get("linkRegister");
            String teamMapping=(String)paramMap.get("teamMapping");

            String sprintMapping=(String)paramMap.get("sprintMapping");
            String backlogData=(String)paramMap.get("backlogData");
            String sprintData=(String)paramMap.get("sprintData");
            String objectivesData=(String)paramMap.get("objectivesData");
            String velocitiesData=(String)paramMap.get("velocitiesData");

            String collectionId=(String)paramMap.get("collection");
            String isTFSBoard = (String)paramMap.get("isTFSBoard");
            String sessionId = (String) paramMap.get("sessionId");
            String prefix = (String) paramMap.get("prefix");
            String color = (String) paramMap.get("color");

			Boolean planningAgenda = false;
			Boolean teamCapacity = false;
			Boolean teamCapacitySprint = false;
			Boolean programRoles = false;
			Boolean planningSos = false;
			Boolean enableWsjf = false;

            String newSessionId= ObjectId.get().toString();
            String newSessionBoardId= ObjectId.get().toString();
            
            SessionBoard newCopiedSessionBoard=null;
            SessionBoard oldSessionBoard = null;
            Session savedSession=null;
            AlmConfigurations almConfiguration = null;
            TFSAlmConfigurations tfsALMConfiguration = null;
            List<TFSProject> tfsProjects = null;
            List<WorkFlow> tfsWorkFlows = new ArrayList<WorkFlow>();
            List<WorkFlowItemType> tfsWorkFlowItemTypes = new ArrayList<WorkFlowItemType>();
            List<TFSFilter> tfsFilters = null;
            newCopiedSessionBoard = sessionBoardRepository.findOne(sessionBoardIdToBeCopied);
            oldSessionBoard = new SessionBoard(newCopiedSessionBoard);
            savedSession=newCopiedSessionBoard.getSession();
            String oldSessionId = savedSession.getId();
            Map<String, String> statusMapByOldId = new HashMap<>();
            Map<String, String> workFlowItemTypeMapByOldId = new HashMap<>();
            Map<String, String> workFlowMapByOldId = new HashMap<>();
            Map<String, String> oldWorkFlowId = new HashMap<>();
            List<Status> jiraSessionStatuses = new ArrayList<Status>();
            List<Status> tfsSessionStatuses = new ArrayList<Status>();
            ResyncParamsVO syncUitls = new ResyncParamsVO();

            if(!"true".equals(isTFSBoard)){
                jiraSessionStatuses = statusRepository.findBySessionIdAndJiraProjKeyExists(savedSession.getId(),true);
                if(PropertyValidator.isValid(jiraSessionStatuses)){
                    for(Status status : jiraSessionStatuses){
                        String newStatusId = ObjectId.get().toString();
                        statusMapByOldId.put(status.getId(), newStatusId);
                        status.setId(newStatusId);
                        status.setSessionId(newSessionId);
                        status.setCreatedOn(new Date());
                        status.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
                    }
                }
            }

            boolean isResyncRequired = false;
            HashMap<String, TFSTeamMapping> tfsTeamMappingsWithKendsiTeamId = new HashMap<String, TFSTeamMapping>();

            if(savedSession.getAlmEnabled()){

                Map<String, String> oldProjectIdMap = new HashMap<>();

                if("true".equals(isTFSBoard))
                {
                    tfsProjects = tfsProjectRepository.findBySessionId(savedSession.getId());
                    if(PropertyValidator.isValid(tfsProjects))
					{
						for(TFSProject tfsProject : tfsProjects){
							String newProjectId = ObjectId.get().toString();
							oldProjectIdMap.put(tfsProject.getId(), newProjectId);
							tfsProject.setId(newProjectId);
							tfsProject.setSessionId(newSessionId);
							tfsProject.setCreatedOn(new Date());
							tfsProject.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
						}

						for(int i=0; i< tfsProjects.size(); i++)
						{
							TFSProject project = tfsProjects.get(i);
							List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(savedSession.getId(), project.getTfsId());
							if(PropertyValidator.isValid(itemTypes)){
								for(WorkFlowItemType _type : itemTypes) {
									String newid = ObjectId.get().toString();
									workFlowItemTypeMapByOldId.put(_type.getId(), newid);
									_type.setId(newid);
									_type.setSessionId(newSessionId);
									_type.setCreatedOn(new Date());
									_type.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
								}
								tfsWorkFlowItemTypes.addAll(itemTypes);
							}

							WorkFlow workflow = workFlowRepository.findBySessionIdAndTfsProjectId(savedSession.getId(), project.getTfsId());
							if(PropertyValidator.isValid(workflow))
							{
								List<Status> statuses = statusRepository.findByWorkFlow(workflow);
								String newid = ObjectId.get().toString();
								workFlowMapByOldId.put(workflow.getId(), newid);
								workflow.setId(newid);
								workflow.setSessionId(newSessionId);
								workflow.setCreatedOn(new Date());
								workflow.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
								tfsWorkFlows.add(workflow);

								for (Status status : statuses) {
									String newStatusId = ObjectId.get().toString();
									statusMapByOldId.put(status.getId(), newStatusId);
									status.setId(newStatusId);
									status.setSessionId(newSessionId);
									status.setWorkFlow(workflow);
									status.setWorkFlowItemType(new WorkFlowItemType(workFlowItemTypeMapByOldId.get(status.getWorkFlowItemType().getId())));
									status.setCreatedOn(new Date());
									status.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
									tfsSessionStatuses.add(status);
								}
							}
						}
						tfsProjectRepository.save(tfsProjects);
						workFlowRepository.save(tfsWorkFlows);
						workFlowItemTypeRepository.save(tfsWorkFlowItemTypes);
						statusRepository.save(tfsSessionStatuses);
					}

								TFSAlmConfigurations savedTFSAlmConfiguration = savedSession.getTfsAlmConfigurations();
								tfsALMConfiguration = new TFSAlmConfigurations();
								tfsALMConfiguration.setId(ObjectId.get().toString());
								tfsALMConfiguration.setAlmAccount(savedTFSAlmConfiguration.getAlmAccount());
								tfsALMConfiguration.setCreatedOn(new Date());
								tfsALMConfiguration.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
								if ("true".equals(teamMapping)) {
									if(PropertyValidator.isValid(savedTFSAlmConfiguration) && PropertyValidator.isValid(savedTFSAlmConfiguration.getTeamMappings())){
										for (TFSTeamMapping tfsTeamMapping : savedTFSAlmConfiguration.getTeamMappings()) {
											tfsTeamMapping.setTfsProject(oldProjectIdMap.get(tfsTeamMapping.getTfsProject()));
											tfsTeamMappingsWithKendsiTeamId.put(tfsTeamMapping.getKendisTeamId(), tfsTeamMapping);
										}
										tfsALMConfiguration.setTeamMappings(savedTFSAlmConfiguration.getTeamMappings());
									}
								}

								if(paramMap.containsKey("wiql") || paramMap.containsKey("tfsFilter") || paramMap.containsKey("wiqlParams")){
									isResyncRequired = true;
									TFSFilter newTfsFilter = new TFSFilter();
									newTfsFilter.setId(ObjectId.get().toString());
									newTfsFilter.setSessionId(savedSession.getId());
									newTfsFilter.setFilterFetchedBy(UserContextUtil.getUserContext().getLoggedInUser());
									newTfsFilter.setSystem(Boolean.TRUE);
									if(paramMap.containsKey("wiqlParams")){
										String workItemType = (String) paramMap.get("workItemType");
										Object iterationPath = paramMap.get("iterationPath");
										Object iterationPathId = paramMap.get("iterationPathId");
										Object areaPath = paramMap.get("areaPath");
										Object areaPathId = paramMap.get("areaPathId");
										Object _state = paramMap.get("state");
										String iterationPathOp = (String) paramMap.get("iterationPathOp");
										String areaPathOp = (String) paramMap.get("areaPathOp");
										String stateOp = (String) paramMap.get("stateOp");
										String wiql = AlmUtils.createWIQLQuery(paramMap);
										newTfsFilter.setMoreInfo(new HashMap<>());
										newTfsFilter.getMoreInfo().put("iterationPathOp", iterationPathOp);
										newTfsFilter.getMoreInfo().put("areaPathOp",areaPathOp);
										newTfsFilter.getMoreInfo().put("stateOp", stateOp);
										newTfsFilter.getMoreInfo().put("itemType", workItemType);
										newTfsFilter.getMoreInfo().put("areaPath", areaPath);
										newTfsFilter.getMoreInfo().put("iterationPath", iterationPath);
										newTfsFilter.getMoreInfo().put("iterationPathId", iterationPathId);
										newTfsFilter.getMoreInfo().put("areaPathId", areaPathId);
										newTfsFilter.getMoreInfo().put("state", _state);
										newTfsFilter.setTfsId(ObjectId.get().toString());
										newTfsFilter.setIsWiql(Boolean.TRUE);
										newTfsFilter.setQueryJSON(wiql);
										newTfsFilter.setName("Features by Iteration Path");
									}else if(paramMap.containsKey("wiql")){
										String wiql=(String)paramMap.get("wiql");
										newTfsFilter.setTfsId(ObjectId.get().toString());
										newTfsFilter.setIsWiql(Boolean.TRUE);
										newTfsFilter.setQueryJSON(wiql);
										newTfsFilter.setName("Features by Iteration Path");
									}else{
										String tfsFilterStr=(String)paramMap.get("tfsFilter");
										TypeToken<Map<String, Object>> _T = new TypeToken<Map<String, Object>>(){};
										Map<String, Object> tfsFilterMap = gson.fromJson(tfsFilterStr, _T.getType());
										newTfsFilter.setTfsId((String)tfsFilterMap.get("id"));
										newTfsFilter.setIsWiql(Boolean.FALSE);
										newTfsFilter.setHtmlUrl((String)tfsFilterMap.get("htmlUrl"));
										newTfsFilter.setQueryJSON((String)tfsFilterMap.get("wiql"));
										newTfsFilter.setName((String)tfsFilterMap.get("name"));
									}
									TFSBacklogMappingLinks backlogMapping = new TFSBacklogMappingLinks();
									String tfsProjectName = (String)paramMap.get("tfsProjectName");
									String tfsProjectId = (String)paramMap.get("tfsProjectId");
									newTfsFilter.setTfsProject(tfsProjectName);
									newTfsFilter.setTfsProjectId(tfsProjectId);
									backlogMapping.setTfsProjectId(tfsProjectId);
									backlogMapping.setProject(tfsProjectName);
									backlogMapping.setLinkTypes(Arrays.asList("System.LinkTypes.Hierarchy-Forward"));
									backlogMapping.setLinkTypesName(Arrays.asList("Child"));

									newTfsFilter.setBacklogMappingLinks(Arrays.asList(backlogMapping));

									tfsFilterRepository.save(newTfsFilter);
									if (tfsALMConfiguration.getFeatureFilters() == null){
										tfsALMConfiguration.setFeatureFilters(new ArrayList<TFSFilter>());
									}
									tfsALMConfiguration.getFeatureFilters().add(newTfsFilter);
								}

								tfsAlmConfigurationsRepository.save(tfsALMConfiguration);
								savedSession.setTfsAlmConfigurations(tfsALMConfiguration);
					
				}
                else
                {
					AlmConfigurations savedAlmConfiguration = savedSession.getAlmConfigurations().get(0);
					almConfiguration = new AlmConfigurations();
					almConfiguration.setId(ObjectId.get().toString());
					almConfiguration.setAlmAccount(savedAlmConfiguration.getAlmAccount());
					almConfiguration.setCreatedOn(new Date());
					almConfiguration.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
					if ("true".equals(teamMapping)) {
						almConfiguration.setTeamMappings(savedAlmConfiguration.getTeamMappings());
					}
					almConfiguration = almConfigurationsRepository.save(almConfiguration);
					List<AlmConfigurations> almConfigs = new ArrayList<AlmConfigurations>();
					almConfigs.add(almConfiguration);
					savedSession.setAlmConfigurations(almConfigs);
				}
			}

            savedSession.setId(newSessionId);
            savedSession.setTitle(sessionName);
            savedSession.setPrefix(prefix);
            savedSession.setPrefixColor(color);
            savedSession.setHidePiJourney(false);
            savedSession.setCreatedOn(new Date());
            savedSession.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
            savedSession.setActiveSessionBoard(newSessionBoardId);
            savedSession.setStartDate(null);
            savedSession.setEndDate(null);
            savedSession.setPlanningStartDate(null);
            savedSession.setPlanningEndDate(null);
            savedSession.setPiNumber(null);
            savedSession.setAdditionalFieldsEnabled(false);
            savedSession.setAdditionalFieldsIdsFeature(null);
            savedSession.setAdditionalFieldsIdsUserStory(null);
            savedSession.setAdditionalFieldsTypesFeature(null);
            savedSession.setAdditionalFieldsTypesUserStory(null);
            savedSession.setAdditionalFieldsValuesFeature(null);
            savedSession.setAdditionalFieldsValuesUserStory(null);
            savedSession.setConfidenceVoteSurvey(null);
            savedSession.setLoadOldObjectivesView(false);
            savedSession.setLoadNewStructureMilestones(true);
            savedSession.setItemsAddedFromKanban(null);
            savedSession.setDisabledForDashboardListing(false);

            if (isResyncRequired) {
                savedSession.setResyncRequired(Boolean.TRUE);
            }


            savedSession.setHideMilestonesBar(Boolean.FALSE);

            if(!"true".equals(linkRegister)) {
                savedSession.setRiskRegister(null);
            }

            if(PropertyValidator.isValid(collectionId)){
                WorkSpace workspace=workSpaceRepository.findOne(collectionId);
                savedSession.setWorkSpace(workspace);
            }
            savedSession=sessionRepository.save(savedSession);

            //prepare sessionboard data
            newCopiedSessionBoard.setId(newSessionBoardId);
            newCopiedSessionBoard.setStatus(SessionBoard.OPEN);
            newCopiedSessionBoard.setObjectiveIds(null);
            newCopiedSessionBoard.setObjectivesMap(null);
            newCopiedSessionBoard.setParentBoard(null);
            newCopiedSessionBoard.setCreationDate(new Date());
            newCopiedSessionBoard.setCreatedOn(new Date());
            newCopiedSessionBoard.setStateChangeDate(null);
            newCopiedSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getUsername());
            State draftState=stateRepository.findByTitle("Draft");
            newCopiedSessionBoard.setState(draftState);
            newCopiedSessionBoard.setSession(savedSession);

            List<Container> existingContainers = oldSessionBoard.getContainers();
            List<Container> newContainers=null;
            List<Container> oldContainers=new ArrayList<>(newCopiedSessionBoard.getContainers());
            HashMap<String,String> newContainersIdByOldId=new HashMap<String,String>();
            HashMap<String,String> newContainersIdByOldOriginId=new HashMap<String,String>();
			HashMap<String,String> oldOriginIdByNewContainersId=new HashMap<String,String>();
			HashMap<String, Container> oldContainersById= new HashMap<String, Container>();

            HashMap<String,Map<String,String>> tfsSprintDataByNewSprintId=new HashMap<String,Map<String,String>>();
			oldContainers.forEach(f->oldContainersById.put(f.getId(), f));




			if(paramMap.containsKey("kendisSprints")){
                String kendisSprintsStr=(String)paramMap.get("kendisSprints");
                TypeToken<List<Map<String, String>>> _T = new TypeToken<List<Map<String, String>>>(){};
                List<Map<String, String>> kendisSprints = gson.fromJson(kendisSprintsStr, _T.getType());
                newContainers=new ArrayList<>();
                //ISO String
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
				if(PropertyValidator.isValid(kendisSprints))
				{
					for(Map<String, String> sprintMap : kendisSprints)
					{
						Container newSprint = null;
						String newContainerId = ObjectId.get().toString();
						if( existingContainers.size() > 0)
						{
							newSprint = existingContainers.get(0);
							existingContainers.remove(0);
							newContainersIdByOldId.put(newSprint.getId(), newContainerId);
							newContainersIdByOldOriginId.put(newSprint.getOriginItemId(), newContainerId);
							oldOriginIdByNewContainersId.put(newContainerId, newSprint.getOriginItemId());
						}
						else{
							newSprint = new Container();
						}
						newSprint.setId(newContainerId);
						tfsSprintDataByNewSprintId.put(newContainerId, sprintMap);
						newSprint.setTitle(sprintMap.get("title"));
						newSprint.setLabel(sprintMap.get("label"));
						String startDateStr = sprintMap.get("startDate");
						String endDateStr = sprintMap.get("endDate");

						if(PropertyValidator.isValid(startDateStr)){
							Date startDate = df.parse(startDateStr);
							newSprint.setStartDate(startDate);
						}else {
							newSprint.setStartDate(null);
						}

						if(PropertyValidator.isValid(endDateStr)){
							Date endDate = df.parse(endDateStr);
							newSprint.setEndDate(endDate);
						}else {
							newSprint.setEndDate(null);
						}

						newSprint.setStartedOn(null);
						newSprint.setEndedOn(null);
						newSprint.setCreatedOn(new Date());
						newSprint.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
						newSprint.setOriginItemId(null);
						newSprint.setDuplicateOfId(null);
						newSprint.setDuplicateToId(null);
						newContainers.add(newSprint);
					}
				}
            }
            else{
                newContainers=existingContainers;
                newContainers.forEach(f->{
                    String newContainerId=ObjectId.get().toString();
                    newContainersIdByOldId.put(f.getId(), newContainerId);
                    newContainersIdByOldOriginId.put(f.getOriginItemId(), newContainerId);
                    oldOriginIdByNewContainersId.put(newContainerId, f.getOriginItemId());
                    f.setId(newContainerId);
                    f.setStartDate(null);
                    f.setEndDate(null);
                    f.setStartedOn(null);
                    f.setEndedOn(null);
                    f.setCreatedOn(new Date());
                    f.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
                    f.setOriginItemId(null);
                    f.setDuplicateOfId(null);
                    f.setDuplicateToId(null);

                });
            }

            List<ItemSyncMapper> mappers = null;
			if (paramMap.containsKey("kendisSprints")){
				mappers = new ArrayList<>();
				if(newCopiedSessionBoard.getSession().getAlmEnabled()){
					String tfsProjectId=(String)paramMap.get("tfsProjectId");
					List<ItemSyncMapper> existingMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardIdToBeCopied));
					HashMap<String, ItemSyncMapper> itemSyncMappersByKey = new HashMap<String, ItemSyncMapper>();
					if(PropertyValidator.isValid(existingMappers)){

						for(ItemSyncMapper itemSyncMapper : existingMappers){
							if(PropertyValidator.isValid(itemSyncMapper.getTeam()) && PropertyValidator.isValid(itemSyncMapper.getContainer())){
								String newContainerId = newContainersIdByOldId.get(itemSyncMapper.getContainer().getId());
								String key = itemSyncMapper.getTeam().getId()+":"+newContainerId;
								itemSyncMappersByKey.put(key, itemSyncMapper);
							}
						}
						if(PropertyValidator.isValid(newCopiedSessionBoard.getTeams()))
						{
							for(Team team : newCopiedSessionBoard.getTeams()) {
								TFSTeamMapping tfsTeamMapping = tfsTeamMappingsWithKendsiTeamId.get(team.getId());
								for(Container sprint : newContainers){
									String key = team.getId()+":"+sprint.getId();
									ItemSyncMapper itemSyncMapper = itemSyncMappersByKey.get(key);
									if(itemSyncMapper == null){
										itemSyncMapper = new ItemSyncMapper();
										itemSyncMapper.setTeam(team);
										itemSyncMapper.setContainer(sprint);
									}else {
										itemSyncMapper.setContainer(new Container(sprint.getId()));
									}
									itemSyncMapper.setId(ObjectId.get().toString());
									itemSyncMapper.setSessionBoard(newCopiedSessionBoard);
									if(PropertyValidator.isValid(tfsTeamMapping)){
										mappers.add(itemSyncMapper);
										itemSyncMapper.setTfsSprint(null);
										itemSyncMapper.setTfsProjectId(tfsTeamMapping.getTfsProjectTfsId());
										if(tfsTeamMapping.getTfsProjectTfsId().equals(tfsProjectId)){
											Map<String, String> sprintMap = tfsSprintDataByNewSprintId.get(sprint.getId());
											if(PropertyValidator.isValid(sprintMap)){
												String tfsId=sprintMap.get("tfsSprintId");
												String path=sprintMap.get("path");
												String title=sprintMap.get("tfsSprintName");
												Sprint tfsSprint = new Sprint();
												tfsSprint.setIterationPath(path);
												tfsSprint.setTitle(title);
												tfsSprint.setTfsId(tfsId);
												itemSyncMapper.setTfsSprint(tfsSprint);
											}
										}
									}
								}
							}
						}
					}

				}
			}
			else{
				if("true".equals(teamMapping) && "false".equals(sprintMapping) && "true".equals(isTFSBoard)){
					if(newCopiedSessionBoard.getSession().getAlmEnabled()){
						mappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardIdToBeCopied));
						if(PropertyValidator.isValid(mappers)){
							for(ItemSyncMapper itemSyncMapper : mappers){
								if(PropertyValidator.isValid(itemSyncMapper.getContainer())){
									itemSyncMapper.setId(ObjectId.get().toString());
									itemSyncMapper.setSessionBoard(newCopiedSessionBoard);
									itemSyncMapper.setTfsSprint(null);
									if(newContainersIdByOldId.containsKey(itemSyncMapper.getContainer().getId())){
										itemSyncMapper.setContainer(new Container(newContainersIdByOldId.get(itemSyncMapper.getContainer().getId())));
									}
								}
							}
						}
					}
				}
				else if("true".equals(sprintMapping) && newCopiedSessionBoard.getSession().getAlmEnabled()){
					mappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardIdToBeCopied));
					if(PropertyValidator.isValid(mappers)){
						for(ItemSyncMapper itemSyncMapper : mappers){
							if(PropertyValidator.isValid(itemSyncMapper.getContainer())){
								itemSyncMapper.setId(ObjectId.get().toString());
								itemSyncMapper.setSessionBoard(newCopiedSessionBoard);
								if(newContainersIdByOldId.containsKey(itemSyncMapper.getContainer().getId())){
									itemSyncMapper.setContainer(new Container(newContainersIdByOldId.get(itemSyncMapper.getContainer().getId())));
								}
							}
						}
					}
				}
			}
			List<TeamSprintVelocity> tsvList = null;
			if("true".equals(velocitiesData)) {
				tsvList=teamSprintVelocityRepository.findBySessionBoardId(sessionBoardIdToBeCopied);
				for (TeamSprintVelocity newTsv : tsvList) {
						if(newContainersIdByOldId.containsKey(newTsv.getSprintId())){
							newTsv.setSprintId(newContainersIdByOldId.get(newTsv.getSprintId()));
						}
					newTsv.setId(ObjectId.get().toString());
					newTsv.setSessionBoardId(newCopiedSessionBoard.getId());
					newTsv.setCreatedOn(new Date());
					newTsv.setCommitedLoad(0.0);
					newTsv.setLastBaseLineAuditLogId(null);
					newTsv.setLastSpillOverAuditLogId(null);
					newTsv.setLastBaseLineDate(null);
					newTsv.setLastSpillOverDate(null);
					newTsv.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
				}
			}
			List<TeamSprintDependencyLimit> dependencyLimit = null;
			dependencyLimit = almSyncService.getTeamSprintDependencies(oldSessionId);
			if (PropertyValidator.isValid(dependencyLimit)
			) {
				for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {
					teamSprintLimit.setId(ObjectId.get().toString());
					teamSprintLimit.setSessionId(newSessionId);
					teamSprintLimit.setSprintId(newContainersIdByOldId.get(teamSprintLimit.getSprintId()));
				}
				TeamSprintDependencyLimitRepository.save(dependencyLimit);
			}

            List<ItemLink> newItemLinks=new ArrayList<ItemLink>();
            List<ItemLink> oldItemLinksNotNullList=new ArrayList<ItemLink>();
            List<TeamContainer> newTeamContainers=new ArrayList<TeamContainer>();
            Map<String,TeamSprintVelocity> newTeamSprintVelocitiesMapById=new HashMap<String,TeamSprintVelocity>();
            Map<String,TeamSprintVelocity> oldTeamSprintVelocitiesMapById=new HashMap<String,TeamSprintVelocity>();
            HashMap<String,String> newItemsIdsMapByOldId=new HashMap<String,String>();
            List<Item> subItemsNotNullList=new ArrayList<Item>();
            List<Item> subItems = new ArrayList<Item>();
            List<Item> parentItems = new ArrayList<Item>();
            if("true".equals(backlogData)) {
            }
            if("true".equals(objectivesData) && "true".equals(backlogData)) {
                newCopiedSessionBoard.copyObjectives(newItemsIdsMapByOldId);
            }

            if(PropertyValidator.isValid(newContainers)){
                newContainers=containerRepository.save(newContainers);
            }

			if(PropertyValidator.isValid(mappers)){
				List<List<ItemSyncMapper>> mappersList =Lists.partition(new ArrayList<ItemSyncMapper>(mappers), 100);
				for(List<ItemSyncMapper> subSetMappers: mappersList){
					itemSyncMapperRepository.save(subSetMappers);
				}
			}

            if(PropertyValidator.isValid(tsvList)){
				List<List<TeamSprintVelocity>> newTeamSprintVelocitiesList =Lists.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
                for(List<TeamSprintVelocity> subSetnewTeamSprintVelocities: newTeamSprintVelocitiesList)
                {
                    teamSprintVelocityRepository.save(subSetnewTeamSprintVelocities);
                }
            }

            
            if(PropertyValidator.isValid(newTeamContainers) && "true".equals(sprintData)){
                List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<TeamContainer>(newTeamContainers), 100);
                List<TeamContainer> tempModTeamContainers= new ArrayList<TeamContainer>();
                for(List<TeamContainer> subSetModTeamContainer: subSetsModTeamContainers)
                {
                    tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
					LOGGER.debug(" subSetModTeamContainer.... ");
				}
            }

			if(PropertyValidator.isValid(newItemLinks)&& "true".equals(sprintData)) {
                List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newItemLinks), 100);
                for(List<ItemLink> subSetNewItemLinksNotNullList: subSetsNewItemLinksNotNullList)
                {
					itemLinkRepository.save(subSetNewItemLinksNotNullList);
					LOGGER.debug(" subSetNewItemLinksNotNullList.... ");

				}
            }
            
            if(PropertyValidator.isValid(parentItems)){
                List<List<Item>> subSetsParentItems = Lists.partition(new ArrayList<Item>(parentItems), 100);
                for(List<Item> subSetParentItems: subSetsParentItems)
                {
                    itemRepository.save(subSetParentItems);
                }
            }

			if(PropertyValidator.isValid(subItems)){
				for(Item subItem : subItems){
					subItem.setParent(new Item(newItemsIdsMapByOldId.get(subItem.getParent().getId())));
				}
				List<List<Item>> subSetsSubItems = Lists.partition(new ArrayList<Item>(subItems), 100);
				for(List<Item> subSetSubItems: subSetsSubItems)
				{
					itemRepository.save(subSetSubItems);
				}
			}

            newCopiedSessionBoard.setContainers(newContainers);

            newCopiedSessionBoard.setNoticationCounter(null);

			newCopiedSessionBoard.setTzEnabled(null);
			newCopiedSessionBoard.setTzStartTime(null);
			newCopiedSessionBoard.setTzStartTimeDiff(null);
			newCopiedSessionBoard.setTzEndTime(null);
			newCopiedSessionBoard.setTzEndTimeDiff(null);
			newCopiedSessionBoard.setTzSite(null);

			newCopiedSessionBoard =sessionBoardRepository.save(newCopiedSessionBoard);
			//copy collaboration types.
			planService.copyCollaborationTypesFromOriginalBoard(sessionBoardIdToBeCopied,newCopiedSessionBoard.getId(),newSessionId);

			//retrieve jira statuses freshly
			if (newCopiedSessionBoard.getSession().getAlmEnabled() && PropertyValidator.isValid(newCopiedSessionBoard.getSession().getAlmConfigurations())
					&& PropertyValidator.isValid(newCopiedSessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings())) {

				AlmConfigurations configurations = newCopiedSessionBoard.getSession().getAlmConfigurations().get(0);
				for (BacklogMapping bm : configurations.getTeamMappings()) {
					if (PropertyValidator.isValid(bm.getProjectKey())) {
						syncUitls.retrieveAndConvertJiraStatuses(bm.getProjectKey(), configurations.getAlmAccount(), newCopiedSessionBoard.getSession().getId(), null, false,importUtil,statusRepository);
					}
				}
			}
			ArrayList<String> sessionIds = new ArrayList<String>();
			sessionIds.add(sessionId);
			List<TeamSprintVelocity> oldTeamSprintVelocityList = teamSprintVelocityRepository.findBySessionBoardId(sessionBoardIdToBeCopied);

			if (paramMap.get("planningAgenda") != null) {
				planningAgenda = (Boolean) paramMap.get("planningAgenda");
			}
			if (paramMap.get("teamCapacity") != null) {
				teamCapacity = (Boolean) paramMap.get("teamCapacity");
			}
			if (paramMap.get("programRoles") != null) {
				programRoles = (Boolean) paramMap.get("programRoles");
			}
			if (paramMap.get("planningSos") != null) {
				planningSos = (Boolean) paramMap.get("planningSos");
			}
			if (paramMap.get("teamCapacitySprint") != null) {
				teamCapacitySprint = (Boolean) paramMap.get("teamCapacitySprint");
			}

			if (paramMap.get("enableWsjf") != null) {
				enableWsjf = (Boolean) paramMap.get("enableWsjf");
			}

			if(enableWsjf){

				savedSession.setWsjfEnabled(enableWsjf);
				savedSession.setwsjfAlmEnabled(oldSessionBoard.getSession().getwsjfAlmEnabled());
				savedSession.setWsjfKendisEnabled(oldSessionBoard.getSession().getWsjfKendisEnabled());
				savedSession.setSetWsjfAlmFieldForAllProjects(oldSessionBoard.getSession().getSetWsjfAlmFieldForAllProjects());
				if(Boolean.TRUE.equals(oldSessionBoard.getSession().getwsjfAlmEnabled())){
					savedSession.setwsjfAlmFieldKey(oldSessionBoard.getSession().getwsjfAlmFieldKey());
				}
				else{
					savedSession.setwsjfAlmFieldKey(null);
				}

				if (PropertyValidator.isValid(savedSession.getSetWsjfAlmFieldForAllProjects()) && savedSession.getSetWsjfAlmFieldForAllProjects() && PropertyValidator.isValid((String)paramMap.get("tfsProjectIds")) ) {
					String tfsProjectIds = (String) paramMap.get("tfsProjectIds");
					Session sessionSaved = savedSession;
					ArrayList<String> tfsProjectIdsList = new ArrayList(Arrays.asList(tfsProjectIds.split(",")));
					List<TFSProject> tfsProject = (List<TFSProject>) tfsProjectRepository.findAll(tfsProjectIdsList);
					tfsProject.forEach(project -> {
						project.setWsjfAlmField(sessionSaved.getwsjfAlmFieldKey());
					});
					tfsProjectRepository.save(tfsProject);
				}

				if(Boolean.TRUE.equals(savedSession.getWsjfEnabled())){
					aLMSyncService.createScoreCard(oldSessionBoard.getSession(),savedSession);
					if(oldSessionBoard.getSession()!=null  && oldSessionBoard.getSession().getScoreCard()!=null){
						List<FieldMapping> mappings = oldSessionBoard.getSession().getScoreCard().getMappings();

						if(mappings!=null) {

							aLMSyncService.saveMappings(savedSession, mappings);
						}
					}
					if(PropertyValidator.isValid(savedSession.getAlmConfigurations())){
						almConfigurationsRepository.save(savedSession.getAlmConfigurations());
					}
				}

				savedSession = sessionRepository.save(savedSession);
			}
			else{
				savedSession.setWsjfEnabled(enableWsjf);
				savedSession = sessionRepository.save(savedSession);
			}

			if (planningAgenda || teamCapacity || programRoles || planningSos) {
				PiJourney oldPiJourney = new PiJourney();
				PiJourney newPiJourney = new PiJourney();
				oldPiJourney = piJourneyRepository.findBySessionId(sessionId);
				if (oldPiJourney != null) {
					newPiJourney.setId(ObjectId.get().toString());
					newPiJourney.setSessionId(newSessionId);
					if(teamCapacitySprint){
						newPiJourney.setDefaultUserCapacity(oldPiJourney.getDefaultUserCapacity());
					}

					PiAgenda newPiAgenda =new PiAgenda();
					if(planningAgenda) {
						newPiAgenda.setPiJourneyId(newPiJourney.getId());
						newPiAgenda.setPiAgendaDays(new ArrayList<PiAgendaDay>());

						List<PiDay> piJourneyDaysList = oldPiJourney.getDays();
						newPiAgenda = piAgendaRepository.save(newPiAgenda);
						newPiJourney.setAgenda(newPiAgenda);

						ArrayList<PiDay> newPiJourneyDaysList = new ArrayList<PiDay>();
						for (PiDay oldDay : piJourneyDaysList) {
							PiDay piJourneyNewDay = oldDay;
							piJourneyNewDay.setId(null);
							piJourneyNewDay.setPiJourneyId(newPiJourney.getId());
							piJourneyNewDay.setStartTime(0.0F);
							piJourneyNewDay.setEndTime(0.0F);
							piJourneyNewDay.setStartDate(null);
							piJourneyNewDay.setEndDate(null);
							newPiJourneyDaysList.add(piJourneyNewDay);
						}
						piDayRepository.save(newPiJourneyDaysList);
						newPiJourney.setDays(newPiJourneyDaysList);
					}
					else{
						newPiJourney.setDays(new ArrayList<PiDay>());
					}

					newPiJourney.setSites(new ArrayList<PiSite>());
					newPiJourney = piJourneyRepository.save(newPiJourney);

					
					newPiAgenda.setPiAgendaDays(new ArrayList<PiAgendaDay>());
					newPiAgenda.setPiJourneyId(newPiJourney.getId());

					newPiAgenda = piAgendaRepository.save(newPiAgenda);
					newPiJourney.setAgenda(newPiAgenda);
					newPiJourney = piJourneyRepository.save(newPiJourney);

					if(planningAgenda) {
						List<PiSite> newSites = oldPiJourney.getSites();
						if (PropertyValidator.isValid(newSites)) {
							for (PiSite site : newSites) {
								site.setId(null);
							}
							newSites = piSiteRepository.save(newSites);
							newPiJourney.setSites(new ArrayList<PiSite>(newSites));
						}
					

					PiAgenda piAgendaOld = piAgendaRepository.findByPiJourneyId(oldPiJourney.getId());
					if (PropertyValidator.isValid(newPiAgenda) && PropertyValidator.isValid(newPiAgenda.getId())) {

						List<PiAgendaDay> piDaysList = piAgendaOld.getPiAgendaDays();
						ArrayList<PiAgendaDay> newPiDaysList = new ArrayList<PiAgendaDay>();
						for (int i = 0; i < piDaysList.size(); i++) {
							PiAgendaDay oldPiAgendaDay = piDaysList.get(i);
							PiAgendaDay newPiAgendaDay = oldPiAgendaDay;
							if (PropertyValidator.isValid(newPiJourney.getDays())) {
								PiDay day = newPiJourney.getDays().get(i);
								newPiAgendaDay.setDay(day);
							}
							List<PiJourneyEvent> oldEventList = newPiAgendaDay.getEvents();
							List<PiJourneyEvent> newEventList = new ArrayList<PiJourneyEvent>();

							//For Saving PiAgendaDays
							newPiAgendaDay.setId(null);
							for (PiJourneyEvent oldPiJourneyEvent : oldEventList) {
								PiJourneyEvent newPiJourneyEvent = oldPiJourneyEvent;
								newPiJourneyEvent.setId(null);
								newPiJourneyEvent.setPiJourneyId(newPiJourney.getId());
								newPiJourneyEvent.setAttachments(new ArrayList<>());
								newPiJourneyEvent.setRooms(new ArrayList<>());
								newPiJourneyEvent.setTeams(new ArrayList<>());
								newEventList.add(newPiJourneyEvent);
							}
							newEventList = piJourneyEventRepository.save(newEventList);
							newPiAgendaDay = piAgendaDayRepository.save(newPiAgendaDay);
							newPiAgendaDay.setEvents((ArrayList<PiJourneyEvent>) newEventList);
							newPiDaysList.add(newPiAgendaDay);
						}

						newPiAgenda.setPiAgendaDays(newPiDaysList);
						newPiJourney.setAgenda(newPiAgenda);
						newPiAgenda = piAgendaRepository.save(newPiAgenda);
						newPiJourney = piJourneyRepository.save(newPiJourney);
					}
				}

				if(teamCapacity){
					List<PiTeamCapacity> piTeamCapacityList = piTeamCapacityRepository.findByPiJourneyIdAndSessionId(oldPiJourney.getId(), sessionId);
					Map<String,Double> teamCapacitySumByTeamIdSprintId = new HashMap<String,Double>();//adding container capacities of all team users for each team and container(sprint)
					List<PiTeamCapacity> newPiTeamCapacityList = new ArrayList<PiTeamCapacity>();
					List<PiSite> newCapacitySites = new ArrayList<PiSite>();


					for (PiTeamCapacity oldPiTeamCapacity : piTeamCapacityList) {
						PiTeamCapacity newPiTeamCapacity= oldPiTeamCapacity;
						newPiTeamCapacity.setPiJourneyId(newPiJourney.getId());
						newPiTeamCapacity.setSessionId(newSessionId);
						newPiTeamCapacity.setId(null);
						Map<String,String> oldToNewSiteIdMap = new HashMap<String,String>();
						Map<String,PiSite> newSiteIdMap = new HashMap<String,PiSite>();
						ArrayList<PiSite> teamSites = oldPiTeamCapacity.getSites();
						//creating new sites for each team
						if(PropertyValidator.isValid(teamSites)){
							for(PiSite capSite : teamSites){
								String newSiteId = ObjectId.get().toString();
								oldToNewSiteIdMap.put(capSite.getId(),newSiteId);
								capSite.setId(newSiteId); 
								capSite.setUpdatedBy(null);
								capSite.setCreatedBy(null);
								capSite.setCreatedOn(null);
								capSite.setUpdatedOn(null);
								newCapacitySites.add(capSite);
								newSiteIdMap.put(newSiteId,capSite);
							}
						}
						newPiTeamCapacity.setSites(teamSites);
						List<PiUserCapacity> piUserCapacityList = new ArrayList<PiUserCapacity>();
						for (PiUserCapacity oldUserCapacity : newPiTeamCapacity.getUsersCapacity()) {
							PiUserCapacity newUserCapacity  = oldUserCapacity;
							newUserCapacity.setId(null);
							newUserCapacity.setPiJourneyId(newPiJourney.getId());
							newUserCapacity.setSessionBoardId(newSessionBoardId);
							//Assigning new siteId's
							if(PropertyValidator.isValid(oldUserCapacity.getSite()) && PropertyValidator.isValid(oldUserCapacity.getSite().getId())){
								String newUserSiteId = oldToNewSiteIdMap.get(oldUserCapacity.getSite().getId());
								if(PropertyValidator.isValid(newUserSiteId)){
									newUserCapacity.setSite(newSiteIdMap.get(newUserSiteId));
								}
							}
							
							//Assigning new containerIds
							if(teamCapacitySprint){
								ArrayList<PiContainerCapacity> containerCapacityList = new ArrayList<PiContainerCapacity>();
								for (PiContainerCapacity oldContainerCapacity : newUserCapacity.getContainersCapacity()) {
									if(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(oldContainerCapacity.getCapacity());
										newContainerCapacity.setContainerId(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId()).toString());
										containerCapacityList.add(newContainerCapacity);

										//summing up team capacity for each sprint for the team-velocity map

										//If not initialized already then initializing
										if(!PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId()))){
											teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), 0.0);
										}

										Double capacitySum = teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId());
										capacitySum = capacitySum+oldContainerCapacity.getCapacity().floatValue();
										teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), capacitySum);
									}
									else if(newContainersIdByOldId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(oldContainerCapacity.getCapacity());
										newContainerCapacity.setContainerId(newContainersIdByOldId.get(oldContainerCapacity.getContainerId()).toString());
										containerCapacityList.add(newContainerCapacity);

										//summing up team capacity for each sprint for the team-velocity map

										//If not initialized already then initializing
										if(!PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId()))){
											teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), 0.0);
										}

										Double capacitySum = teamCapacitySumByTeamIdSprintId.get(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId());
										capacitySum = capacitySum+oldContainerCapacity.getCapacity().floatValue();
										teamCapacitySumByTeamIdSprintId.put(oldPiTeamCapacity.getTeam().getId()+"_"+oldContainerCapacity.getContainerId(), capacitySum);
									}
								}
								newUserCapacity.setContainersCapacity(containerCapacityList);
							}
							else{
								ArrayList<PiContainerCapacity> emptyCapacityList = new ArrayList<PiContainerCapacity>();
								for (PiContainerCapacity oldContainerCapacity : newUserCapacity.getContainersCapacity()) {
									if(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(0.0f);
										newContainerCapacity.setContainerId(newContainersIdByOldOriginId.get(oldContainerCapacity.getContainerId()).toString());
										emptyCapacityList.add(newContainerCapacity);

									}
									else if(newContainersIdByOldId.get(oldContainerCapacity.getContainerId())!=null){
										PiContainerCapacity newContainerCapacity = new PiContainerCapacity();

										newContainerCapacity.setCapacity(0.0f);
										newContainerCapacity.setContainerId(newContainersIdByOldId.get(oldContainerCapacity.getContainerId()).toString());
										emptyCapacityList.add(newContainerCapacity);
									}
								}
								newUserCapacity.setContainersCapacity(emptyCapacityList);
							}
							piUserCapacityList.add(newUserCapacity);
						}
						piUserCapacityList = piUserCapacityRepository.save(piUserCapacityList);
						newPiTeamCapacity.setUsersCapacity((ArrayList<PiUserCapacity>)piUserCapacityList);
						newPiTeamCapacityList.add(newPiTeamCapacity);
					}
					//save team-sites
					piSiteRepository.save(newCapacitySites);
					//save team capacity
					piTeamCapacityRepository.save(newPiTeamCapacityList); 	

					//if sprint capacities are copied, assign the summed team capacity as velocity to team-velocity.
					List<TeamSprintVelocity> newBoardTeamSprintVelocityList = new ArrayList<TeamSprintVelocity>();
					if(teamCapacitySprint){
						for(TeamSprintVelocity teamSprintVelocityOld : oldTeamSprintVelocityList){
							TeamSprintVelocity tsv = new TeamSprintVelocity(teamSprintVelocityOld);
							if(PropertyValidator.isValid(tsv.getTeamId()) && PropertyValidator.isValid(tsv.getSprintId())){
								String newSprintId="";
								String originSprintId="";
								if(oldContainersById.get(tsv.getSprintId())!= null)
								{
									newSprintId = newContainersIdByOldOriginId.get(tsv.getSprintId());
									String newContainerId = newContainersIdByOldId.get(tsv.getSprintId());
									originSprintId = oldOriginIdByNewContainersId.get(newContainerId);
								}
								if(PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+newSprintId))){
									tsv.setVelocity(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+newSprintId));
								}
								else if(PropertyValidator.isValid(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+originSprintId))){
									tsv.setVelocity(teamCapacitySumByTeamIdSprintId.get(tsv.getTeamId()+"_"+originSprintId));
								}
							}
							if(!PropertyValidator.isValid(tsv.getVelocity())){
								tsv.setVelocity(0.0);
							}
							tsv.setSessionBoardId(newCopiedSessionBoard.getId());	
							if(PropertyValidator.isValid(newContainersIdByOldOriginId.get(tsv.getSprintId()))){
								tsv.setSprintId(newContainersIdByOldOriginId.get(tsv.getSprintId()));
							}
							else if(PropertyValidator.isValid(newContainersIdByOldId.get(tsv.getSprintId()))){
								tsv.setSprintId(newContainersIdByOldId.get(tsv.getSprintId()));
							}
							else
								continue;
							tsv.setCommitedLoad(0.0);
							tsv.setLastBaseLineAuditLogId(null);
							tsv.setLastSpillOverAuditLogId(null);
							tsv.setLastBaseLineDate(null);
							tsv.setLastSpillOverDate(null);
							newBoardTeamSprintVelocityList.add(tsv);
						}
						newBoardTeamSprintVelocityList= teamSprintVelocityRepository.save(newBoardTeamSprintVelocityList);
					}
				}
				if(programRoles){
					List<PiProgramRole> programRoleList = piProgramRoleRepository.findByPiJourneyId(oldPiJourney.getId());
					List<PiProgramRole> newProgramRoleList = new ArrayList<PiProgramRole>();
					for(PiProgramRole oldRole : programRoleList){
						PiProgramRole newRole = oldRole;
						newRole.setId(null);
						newRole.setPiJourneyId(newPiJourney.getId());
						newProgramRoleList.add(newRole);
					}
					piProgramRoleRepository.save(newProgramRoleList);
				}
				if(planningSos) {
					List<PiSos> piSosList = piSosRepository.findBySessionId(sessionId);
					List<PiSos> newPiSosList = new ArrayList<PiSos>();
					for (PiSos piSos : piSosList) {
						List<Question> questionList = new ArrayList<Question>();
						if (piSos.getQuestions() != null) {
							boolean nullsOnly = piSos.getQuestions().stream().allMatch(x -> x == null);
							if (nullsOnly == false) {
								for (Question question : piSos.getQuestions()) {
									question.setId(null);
									questionList.add(question);
								}
							}
						}
						questionList = questionRepository.save(questionList);
						List<Answer> answerList = new ArrayList<Answer>();
						for (Question question : questionList) {
							for (Team team : newCopiedSessionBoard.getTeams()) {
								Answer emptyAnswerForQuestion = new Answer();
								emptyAnswerForQuestion.setTeam(team);
								emptyAnswerForQuestion.setQuestion(question);
								answerList.add(emptyAnswerForQuestion);
							}
						}
						answerRepository.save(answerList);
						piSos.setQuestions(questionList);
						piSos.setId(null);
						piSos.setRoomLink(null);
						piSos.setRoomTitle(null);
						piSos.setSessionId(newSessionId);
						piSos.setPiJourneyId(newPiJourney.getId());
						piSos.setStartDate(null);
						piSos.setEndDate(null);
						piSos.setStartTime(null);
						piSos.setEndTime(null);
						newPiSosList.add(piSos);
					}
					piSosRepository.save(newPiSosList);
				}
				}

			}
			// Duplicate Board Filters

			try{
					HashMap<String, List<BoardFilter>> sourceBoardFilters = this.tfSservice.fetchBoardFilters(oldSessionId,UserContextUtil.getUserContext().getLoggedInUser().getId());
					HashMap<String, List<BoardFilter>> sourceDepFilters = this.tfSservice.fetchDependencyFilters(oldSessionId,UserContextUtil.getUserContext().getLoggedInUser().getId());

				List<BoardFilter> allFiltersToBecopied = new ArrayList<BoardFilter>();
				if(PropertyValidator.isValid(sourceBoardFilters)){
					if(PropertyValidator.isValid(sourceBoardFilters.get("quickFilter"))){
						allFiltersToBecopied.addAll(sourceBoardFilters.get("quickFilter"));
					}
					if(PropertyValidator.isValid(sourceBoardFilters.get("myFilter"))){
						allFiltersToBecopied.addAll(sourceBoardFilters.get("myFilter"));
					}
				}

				if(PropertyValidator.isValid(sourceDepFilters)){
					if(PropertyValidator.isValid(sourceDepFilters.get("quickFilter"))){
						allFiltersToBecopied.addAll(sourceDepFilters.get("quickFilter"));
					}
					if(PropertyValidator.isValid(sourceDepFilters.get("myFilter"))){
						allFiltersToBecopied.addAll(sourceDepFilters.get("myFilter"));
					}
				}
				for(BoardFilter sourceFilter : allFiltersToBecopied){
					BoardFilter newFilter = new BoardFilter();
					newFilter.setFilterName(sourceFilter.getFilterName());
					newFilter.setFilters(sourceFilter.getFilters());
					newFilter.setDescription(sourceFilter.getDescription());
					newFilter.setUserId(sourceFilter.getUserId());
					newFilter.setUser(sourceFilter.getUser());
					newFilter.setSessionId(newSessionId);
					newFilter.setCreatedOn(new Date());
					newFilter.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
					newFilter.setType(sourceFilter.getType());
					this.tfSservice.createBoardFilter(newFilter);
				}

			}
			catch(Exception e){
				LOGGER.error("Error copying board filters: "+StringUtils.getTraceString(e));
			}


            responseJson.put("boardId", newCopiedSessionBoard.getId());
            responseJson.put("title", newCopiedSessionBoard.getSession().getTitle());
            return new ResponseEntity(responseJson,HttpStatus.OK);
        }
        catch (Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
            AlmError almerr = new AlmError();
            almerr.setAlmErrorMessage(StringUtils.getTraceString(e));
            almerr.setHttpErrorCode(400);
            return new ResponseEntity(almerr,HttpStatus.BAD_REQUEST);

        }
    }

	@RequestMapping("/duplicate")

	public SessionBoard duplicateBoard(@RequestBody SessionBoard session) {
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<>();
		savedSessionBoard = sessionBoardRepository.findOne(session.getId());
		List<Team> newTeams = savedSessionBoard.getTeams();
		List<Container> newContainers = savedSessionBoard.getContainers();
		List<ItemLink> newItemLinks = new ArrayList<>();
		List<Item> newItems = new ArrayList<>();
		List<TeamContainer> newTeamContainers = new ArrayList<>();
		sessionBoards.add(savedSessionBoard);
		List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);
		for (Item item : items) {
			List<TeamContainer> teamContainers = item.getTeamContainers();
			if (isValid(teamContainers)) {
				for (TeamContainer tc : teamContainers) {
					Optional<TeamContainer> duplicateTc = newTeamContainers.stream()
							.filter(x -> tc.getId().equals(x.getId())).findFirst();
					if (!duplicateTc.isPresent()) {
						newTeamContainers.add(tc);
					}
				}
			}
			List<ItemLink> itemLinks = item.getItemLinks();
			if (isValid(itemLinks)) {
				for (ItemLink itemLink : itemLinks) {
					newItemLinks.add(itemLink);
				}
			}
		}

		// Start Teams
		newTeams.forEach(f -> f.setDuplicateOfId(f.getId()));
		newTeams.forEach(f -> f.setId(null));
		newContainers.forEach(f -> f.setDuplicateOfId(f.getId()));
		newContainers.forEach(f -> f.setId(null));
		newTeams = teamRepository.save(newTeams);
		newContainers = containerRepository.save(newContainers);

		// Start TeamContainers
		List<TeamContainer> modTeamContainers = new ArrayList<>();
		for (TeamContainer tc : newTeamContainers) {
			Optional<Team> team = newTeams.stream().filter(x -> tc.getTeam().getId().equals(x.getDuplicateOfId()))
					.findFirst();
			Optional<Container> container = newContainers.stream()
					.filter(x -> tc.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
			tc.setTeam(team.get());
			tc.setContainer(container.get());
			modTeamContainers.add(tc);
		}
		modTeamContainers.forEach(f -> f.setDuplicateOfId(f.getId()));
		modTeamContainers.forEach(f -> f.setId(null));
		modTeamContainers = teamContainerRepository.save(modTeamContainers);

		// Start ItemLinks
		List<ItemLink> newItemLinksNotNullList = new ArrayList<>();
		for (ItemLink itemLink : newItemLinks) {
			if (itemLink != null) {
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
				}
				if (targetTc.isPresent()) {
					itemLink.setTargetTeamContainerId(targetTc.get().getId());
				}
				itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId()
						: itemLink.getOriginItemId());
				itemLink.setDuplicateOfId(itemLink.getId());
				itemLink.setId(null);
				newItemLinksNotNullList.add(itemLink);
			}
		}
		itemLinkRepository.save(newItemLinksNotNullList);

		// Start SessionBoard
		SessionBoard newSessionBoard = new SessionBoard();
		newSessionBoard.setStatus(SessionBoard.OPEN);
		newSessionBoard.setContainers(newContainers);
		newSessionBoard.setTeams(newTeams);
		newSessionBoard = sessionBoardRepository.save(newSessionBoard);

		// Start Items
		List<SessionBoard> newSessionBoardList = new ArrayList<>();
		newSessionBoardList.add(newSessionBoard);
		for (Item item : items) {
			if (isValid(item.getTeamContainers())) {
				for (TeamContainer tc : item.getTeamContainers()) {
					Optional<TeamContainer> teamContainer = modTeamContainers.stream()
							.filter(x -> tc.getId().equals(x.getDuplicateOfId())).findFirst();
					if (teamContainer.isPresent()) {
						tc.setId(teamContainer.get().getId());
					}
				}
			}
			item.setSessionBoards(newSessionBoardList);
			newItems.add(item);
		}
		for (int i = 0; i < newItems.size(); i++) {
			Item item = newItems.get(i);
			item.setDuplicateOfId(item.getId());
			if (item.getOriginItemId() != null) {
				item.setOriginItemId(item.getOriginItemId());
			} else {
				item.setOriginItemId(item.getId());
			}
			item.setId(null);
		}
		newItems = itemRepository.save(newItems);
		List<Item> itemsWithParent = new ArrayList<>();
		for (Item item : newItems) {
			if (item.getType().equals(Item.USER_STORY)) {
				Optional<Item> parentItem = newItems.stream()
						.filter(x -> item.getParent().getId().equals(x.getDuplicateOfId())).findFirst();
				if (parentItem.isPresent()) {
					item.setParent(parentItem.get());
					itemsWithParent.add(item);
				}
			}
		}
		itemRepository.save(itemsWithParent);
		return newSessionBoard;
	}

	@RequestMapping(value = "/board/dataForDependencies/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardDataForDependencies(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		List<ItemLog> logs = itemLogRepository.findBySessionBoardAndItemTypeOrderByEventTimeAsc(null, "ItemLink");
		responseJson.put("linkLogs", logs);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/board/scopeChangeTrackerData/{currentId}/{compId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getScopChangeTrackerData(@PathVariable("currentId") String currentId,
			@PathVariable("compId") String compId) {

		  HashMap<String, Object> responseJson = new HashMap<String, Object>();		
		  SessionBoard currentSessionBoard = sessionBoardRepository.findOne(currentId);
		  
		  List<SessionBoard> otherSessionBoards = sessionBoardRepository.findBySessionIdOrderByCreatedOnAsc(currentSessionBoard.getSession().getId());
		  
		  ArrayList<SessionBoard> previousSessionBoards = new ArrayList<SessionBoard>();
		  SessionBoard comparisonBoard = null;
		  for(int i = 0;i < otherSessionBoards.size() ;i++)
		  {
			  if(currentSessionBoard.getId().equals(otherSessionBoards.get(i).getId()))
				  break;
			  else
			  {
				  if(compId.equals(otherSessionBoards.get(i).getId()))
					  comparisonBoard = otherSessionBoards.get(i);
				  previousSessionBoards.add(otherSessionBoards.get(i));
			  }
		  }
		  
		  responseJson.put("otherSessionBoards",previousSessionBoards);
		  
		  if(comparisonBoard == null && previousSessionBoards.size() > 0)
			  comparisonBoard = previousSessionBoards.get(previousSessionBoards.size() - 1);
		  
		  if(comparisonBoard != null) {
			  
			  responseJson.put("comparisonSessionBoards",comparisonBoard);
			  
			  ArrayList<SessionBoard> SBs = new ArrayList<SessionBoard>();
			  SBs.add(currentSessionBoard);
			  List<Item> currentItems = itemRepository.findBySessionBoardsIn(SBs);
			  
			  SBs.clear();
			  SBs.add(comparisonBoard);
			  List<Item> compItems = itemRepository.findBySessionBoardsIn(SBs);
			  
			  int currentFeatureCount = 0;
			  int currentStoryCount = 0;
			  int comparisonFeatureCount = 0;
			  int comparisonStoryCount = 0;
			  
			  int currentDepCount = 0;
			  int currentDepResCount = 0;
			  int comparisonDepCount = 0;
			  int comparisonDepResCount = 0;
			  
			  HashMap<String, Object> currentFeatureCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> currentStoryCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> comparisonFeatureCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> comparisonStoryCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> currentStoryPointsByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> comparisonStoryPointsByTeam = new HashMap<String, Object>();
			  
			  HashMap<String, Object> countMap;
			  for(Item item : currentItems)
			  {
			    if (isValid(item.getItemLinks()))
			    {
			    	currentDepCount = currentDepCount + item.getItemLinks().size();
			    	for(ItemLink link : item.getItemLinks())
			    	{
			    		if(link.getStatus().equals("Resolved"))
			    			currentDepResCount++;
			    	}
			    }
			    if(item.getType().equals(Item.Type.Feature.toString()))
			    {
			    	currentFeatureCount++;
			    	countMap = currentFeatureCountByTeam;
			    }
			    else
			    {
			    	currentStoryCount++;
			    	countMap = currentStoryCountByTeam;
			    }
			    if(isValid(item.getTeamContainers()))
			    {
			    	for(TeamContainer tc : item.getTeamContainers())
			    	{
			    		addIntInMapForScopeChangeTracker(countMap, tc.getTeam().getId(), 1);
			    		if(isValid(item.getStoryPoints()))
			    			addDoubleInMapForScopeChangeTracker(currentStoryPointsByTeam, tc.getTeam().getId(), item.getStoryPoints());
			    	}
			    }
			  }
			  for(Item item : compItems)
			  {
				  if (isValid(item.getItemLinks()))
				    {
				    	comparisonDepCount = comparisonDepCount + item.getItemLinks().size();
				    	for(ItemLink link : item.getItemLinks())
				    	{
				    		if(link.getStatus().equals("Resolved"))
				    			comparisonDepResCount++;
				    	}
				    }
				    if(item.getType().equals(Item.Type.Feature.toString()))
				    {
				    	comparisonFeatureCount++;
				    	countMap = comparisonFeatureCountByTeam;
				    }
				    else
				    {
				    	comparisonStoryCount++;
				    	countMap = comparisonStoryCountByTeam;
				    }
				    if(isValid(item.getTeamContainers()))
				    {
				    	for(TeamContainer tc : item.getTeamContainers())
				    	{
				    		addIntInMapForScopeChangeTracker(countMap, tc.getTeam().getId(), 1);
				    		if(isValid(item.getStoryPoints()))
				    			addDoubleInMapForScopeChangeTracker(comparisonStoryPointsByTeam, tc.getTeam().getId(), item.getStoryPoints());
				    	}
				    }
			  }
			  
			  responseJson.put("currentDepCount", currentDepCount);
			  responseJson.put("currentDepResCount", currentDepResCount);
			  responseJson.put("comparisonDepCount", comparisonDepCount);
			  responseJson.put("comparisonDepResCount", comparisonDepResCount);
			  responseJson.put("currentStoryCount",currentStoryCount);
			  responseJson.put("currentFeatureCount",currentFeatureCount);
			  responseJson.put("comparisonStoryCount",comparisonStoryCount);
			  responseJson.put("comparisonFeatureCount",comparisonFeatureCount);			  
			  responseJson.put("currentStoryCountByTeam",currentStoryCountByTeam);
			  responseJson.put("currentFeatureCountByTeam",currentFeatureCountByTeam);
			  responseJson.put("comparisonStoryCountByTeam",comparisonStoryCountByTeam);
			  responseJson.put("comparisonFeatureCountByTeam",comparisonFeatureCountByTeam);
			  responseJson.put("currentStoryPointsByTeam",currentStoryPointsByTeam);
			  responseJson.put("comparisonStoryPointsByTeam",comparisonStoryPointsByTeam);
		  }
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	private void addIntInMapForScopeChangeTracker(HashMap<String, Object> map, String key, int value) {
			Integer count = 1;
			if(map.get(key) != null)
			{
				count = (Integer)map.get(key);
				count = count + value;
			}
			map.put(key, count);		
	}

	private void addDoubleInMapForScopeChangeTracker(HashMap<String, Object> map, String key, double value) {
		Double count = value;
		if(map.get(key) != null)
		{
			count = (Double)map.get(key);
			count = count + value;
		}
		map.put(key, count);		
    }

	@RequestMapping(value = { "/mapper/{id}", "/{id}/sync-mapper" }, method = RequestMethod.GET)
	public List<ItemSyncMapper> getItemSyncMapper(@PathVariable("id") String id) {
		SessionBoard session = new SessionBoard(id);
		List<ItemSyncMapper> syncMapper = new ArrayList<>();
		try {
			syncMapper = itemSyncMapperRepository.findBySessionBoard(session);
			for (ItemSyncMapper itemSyncMapper : syncMapper) {
				itemSyncMapper.setSessionBoard(session);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return syncMapper;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/dependencies/download/excel", method = RequestMethod.POST)
	public ResponseEntity<ByteArrayResource> downloadDeps(HttpServletRequest request) {
		try {
			String extension = "xls";
			if(!isValid(request)) return null;
			String reqBody = request.getParameter("dependencyData");
			reqBody = URLDecoder.decode(reqBody, "UTF-8");
			JSONObject reqBodyObj = new JSONObject(reqBody);
			int exportType = 1;

			String viewType = reqBodyObj.getString("viewType");
			if(isValid(reqBodyObj.getString("exportType")) && "csv".equalsIgnoreCase(reqBodyObj.getString("exportType"))) {
				extension = "csv";			
				exportType = 0;
			}
			String filePath = exportService.exportDepsData(reqBodyObj.getJSONArray("dependencyData"), exportType, viewType);
			String cleanedSessionTitle = AlmUtils.cleanText(reqBodyObj.getString("boardName"));

			File responsefile = new File(filePath);
			Path path = Paths.get(filePath);
			ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
			// set headers

			HttpHeaders headers = new HttpHeaders();
			headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
			headers.add(HttpHeaders.PRAGMA, "no-cache");
			headers.add(HttpHeaders.EXPIRES, "0");
			headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + cleanedSessionTitle + "_dependencies." + extension + "\"");

			return ResponseEntity.ok().headers(headers).contentLength(responsefile.length())
			.contentType(MediaType.parseMediaType("application/octet-stream")).body(resource);

		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	@RequestMapping(value = "/resync/filterdata")
	public ResponseEntity<Object> resyncFilterData(@RequestBody String param) {
		Gson gson = new Gson();
		TypeToken<HashMap<String,String>> T = new TypeToken<HashMap<String,String>>() {};
		HashMap<String,String> paramMap = gson.fromJson(param, T.getType());
		String sessionBoardId = paramMap.get("sessionBoardId");
		String syncId = paramMap.get("syncId");
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		
		AlmConfigurations almConfig = sessionBoard.getSession().getAlmConfigurations().get(0);
		if(isValid(almConfig)) {
			this.almSyncService.deleteJiraIssues(sessionBoard.getId());
			new ArrayList<>();
			new HashSet<>();
		}
		
		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Board");
			pushJson.put("id", sessionBoard.getId());
			pushJson.put("push", "Self");
			pushJson.put("metaMap", "{\"event\":\"Save\", \"boardId\":" + JSONObject.quote(sessionBoard.getId()) + ", \"syncId\":" + JSONObject.quote(String.valueOf(syncId)) + "}");
			PushSender.sendMsg(pushJson.toString());			
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		
		return new ResponseEntity<Object>(sessionBoard, HttpStatus.OK);
	}

	@RequestMapping(value = "/ipsprint/{boardId}/{sprintId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> markIPSprint(@PathVariable("boardId") String boardId, @PathVariable("sprintId") String sprintId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if(isValid(boardId)) {
			SessionBoard board =  this.customRepository.getSessionBoardbyId(boardId);
			board.getContainers().forEach(container -> container.setIsIPSprint(false));
			this.containerRepository.save(board.getContainers());
			if(isValid(sprintId) && !sprintId.equals("undefined")) {
				Container container = board.getContainers().stream().filter(sprint -> sprint.getId().equals(sprintId)).findAny().orElse(null);
				if(isValid(container)) {
					container.setIsIPSprint(true);
					this.containerRepository.save(container);
				}
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/board/{boardId}/errors", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getSessionErrors(@PathVariable("boardId") String boardId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson.put("almErrors", this.almSyncService.retrieveAlmErrors(boardId));
			responseJson.put("almInfo", almInfoRepository.findBySessionBoardId(boardId));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		}
	}

    /**
     * Reports which ALM filters were updated for the first ALM configuration of the board's session.
     */
    @RequestMapping(value = "/resync/checkPreCondition")
    public ResponseEntity<Object> checkResyncPreConditions(@RequestBody String param) {
        Gson gson = new Gson();
        TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {
        };
        HashMap<String, String> paramMap = gson.fromJson(param, T.getType());
        String sessionBoardId = paramMap.get("sessionBoardId");
        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

        AlmConfigurations almConfig = sessionBoard.getSession().getAlmConfigurations().get(0);
        Map<String, Object> result = new HashMap<>();

        if (PropertyValidator.isValid(almConfig)) {
            result = almSyncService.checkWhichFiltersWereUpdated(almConfig);
        }
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * Returns the Jira fields known for the given ALM account.
     */
    @RequestMapping(value = "/jira-alm-fields/{almAccountId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getAlmFiedlds(@PathVariable("almAccountId") String almAccountId) {
        return new ResponseEntity<>(jiraFieldRepository.findByAlmAccountId(almAccountId), HttpStatus.OK);
    }

    @RequestMapping(value = "/errors/item/{param}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> getItemErrors(@PathVariable("param") String param, @RequestBody AlmAccount alm) {
        HashMap<String, Object> responseJson = new HashMap<>();
        HashMap<String, String> fields = new HashMap<>();
        // Missing Jira fields are skipped
        try {
            fields.put(jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-sprint", alm.getId()).getJiraId(), "Sprint");

        } catch (Exception e) {

        }
        try {
            fields.put(jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points", alm.getId()).getJiraId(), "Story Points");

        } catch (Exception e) {

        }
        try {
            fields.put(jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId(alm.getJiraEpicNameLabel(), alm.getId()).getJiraId(), alm.getJiraEpicNameLabel());

        } catch (Exception e) {

        }

        Item item = new Item(param);
        responseJson.put("almErrors", almErrorRepository.findByItem(item));
        responseJson.put("almInfo", almInfoRepository.findByItem(item));
        responseJson.put("customKeyNames", fields);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/fix/item/{param}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> fixItemErrors(@PathVariable("param") String param, @RequestBody SessionBoard sessionBoard) {
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("almErrors", almErrorRepository.findByItemId(param));
        Item item = itemRepository.findOne(param);
        item.setErrorInAlmSync(Boolean.FALSE);

        almErrorRepository.deleteByItemId(param);
        this.item = itemRepository.save(item);

        if (PropertyValidator.isValid(item.getJiraId())) {
            savedItem = item;
        }

        sessionBoard = sessionBoardRepository.findOne(sessionBoard.getId());

        saveItemInJira(sessionBoard, item.getJiraId() != null, null);
        responseJson.put("item", item);
        PushSender.sendMsg(AlmErrorUtils.buildAlmPushJson(this.item, sessionBoard.getId(), "AlmErrorFix", null, false, false));

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/saveItemScore", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> saveItemScore(@RequestBody Item inputItem) {
        try {
            String sessionBoardId = null;
            HashMap<String, Object> responseJson = new HashMap<>();

            sessionBoardId = inputItem.getSessionBoards().get(0).getId();
            final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            savedItem = itemRepository.findOne(inputItem.getId());

            Item itemToUpdate = itemRepository.findById(inputItem.getId());
            itemToUpdate.setJiraFieldMap(inputItem.getJiraFieldMap());
            item = savedItem;
            if (sessionBoard.getSession().getwsjfAlmEnabled()) {
                planService.editFeatureInJira(savedItem, itemToUpdate, sessionBoard, itemToUpdate.getJiraFieldMap(), false, loggedInUser);
            }
            itemToUpdate.setAlmScoreField(itemToUpdate.getScore());
            itemToUpdate = itemRepository.save(itemToUpdate);
            responseJson.put("item", itemToUpdate);

            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
        }
    }

    private User setSyncDefaultData(User user, Boolean syncFlag) {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        for (int i = 0; i < user.getUserCompanies().size(); i++) {
            if (user.getUserCompanies().get(i).getCompany().getId().equals(cid)) {
                user.getUserCompanies().get(i).setSyncDefaultData(syncFlag);
            }
        }
        return user;

    }

    private Boolean getUserSyncDefaultData(User user) {
        Boolean syncFlag = false;
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        for (int i = 0; i < user.getUserCompanies().size(); i++) {
            if (user.getUserCompanies().get(i).getCompany().getId().equals(cid)) {
                syncFlag = user.getUserCompanies().get(i).getSyncDefaultData();
            }
        }
        return syncFlag;

    }

    private Boolean isFeatureConfigMetaSynced(String featureCode) {
        List<CompanyFeatureMetaConfig> featureConfigMetaList = companyFeatureMetaConfigRepository.findAll();
        if (!PropertyValidator.isValid(featureConfigMetaList)) {
            return false;
        }

        if (PropertyValidator.isValid(featureConfigMetaList)) {
            CompanyFeatureMetaConfig companyFeatureMetaConfig = featureConfigMetaList.get(0);
            for (Map<String, Boolean> featureMetaMap : companyFeatureMetaConfig.getFeatureConfigMeta()) {
                if (featureMetaMap == null || !Boolean.TRUE.equals(featureMetaMap.get(featureCode))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setFeatureConfigMetaSynced(String featureCode) {
        List<CompanyFeatureMetaConfig> featureConfigMetaList = companyFeatureMetaConfigRepository.findAll();
        CompanyFeatureMetaConfig companyFeatureMetaConfig = null;
        if (!PropertyValidator.isValid(featureConfigMetaList)) {
            companyFeatureMetaConfig = new CompanyFeatureMetaConfig();
            Map<String, Boolean> featureMetaMap = new HashMap<>();
            featureMetaMap.put(featureCode, true);
            List<Map<String, Boolean>> featureMapList = new ArrayList<>();
            featureMapList.add(featureMetaMap);
            companyFeatureMetaConfig.setFeatureConfigMeta(featureMapList);
        } else {
            companyFeatureMetaConfig = featureConfigMetaList.get(0);
            for (Map<String, Boolean> featureMetaMap : companyFeatureMetaConfig.getFeatureConfigMeta()) {
                featureMetaMap.put(featureCode, true);
            }
        }
        companyFeatureMetaConfigRepository.save(companyFeatureMetaConfig);
    }

    /**
     * Drops the comma-separated collections when the matching access code is given.
     */
    @RequestMapping(value = "/data/cleanup")
    public void cleanup(@RequestBody String params) {
        if (PropertyValidator.isValid(params)) {
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, String> paramMap = gson.fromJson(params, T.getType());
            String tables = paramMap.get("collections");
            String init = paramMap.get("init");
            String code = paramMap.get("code");
            if (PropertyValidator.isValid(code) && code.equals("CLEANUP_CODE_PLACEHOLDER")) {
                String[] tablesArray = tables.split(",");
                for (String collection : tablesArray) {
                    customRepository.getMongoTemplate().dropCollection(collection);
                }
            }
        }
    }

    /**
     * Creates the default data for the logged-in user when the matching access code is given.
     */
    @RequestMapping(value = "/data/init")
    public void initData(@RequestBody String code) {
        if (PropertyValidator.isValid(code)) {
            if (code.equals("INIT_CODE_PLACEHOLDER")) {
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
                user = userRepository.findOne(user.getId());
                createDefaultData(user, null);
            }
        }
    }

      /**
   * <p>
   * To sync resources for each bucket like U/S, Epic etc. in planboard.
   * The sync runs on a background thread.
   * </p>
   * @param payload of json type like syncId, sessionBoardId, resyncParams, items or filters to sync.
   * @return always null; progress and results are reported through the push responses
   */
  @RequestMapping("/resync/feature")
  @ResponseBody
  public ResponseEntity<Object> resyncFeature(@RequestBody String payload) {
    Thread thread = new Thread(() -> { 
      Integer counter = 0;
      String syncId = null;
      String sessionId = null;
      String syncItems = null;
      String sessionBoardId = null;
      String almConfigId = null;
      ObjectMapper mapper = new ObjectMapper();
      List<String> itemIdsToSync = null;
      Set<String> filterIdsToSync = null;
      Boolean isReadOnly = false;
      String linkMappingsByFilters = null;
      String issueTypesByFilters = null;
      String auditLog = null;
      String eventType = null;
      Boolean removeEmptyCards=false;
      ResyncParamsVO resyncParams = null;
      AlmConfigurations almConfigurations = null;
      Map<String,Object> filterResult = new HashMap<String,Object>();
      Map<String, Object> syncFilters = new HashMap<>();
      Map<String, String> lastSyncDate = new HashMap<>();
      Gson gson = new Gson();
      boolean isLocked = false;
      try {
        TypeToken<HashMap<String,Object>> reqBodyType = new TypeToken<HashMap<String,Object>>() {};
        HashMap<String,Object> reqbody = gson.fromJson(payload, reqBodyType.getType());
        resyncParams = new ResyncParamsVO((Map<String,Object>)reqbody.get("resyncParams"));
        syncId = (String)reqbody.get("syncId");
        sessionBoardId = (String)reqbody.get("sessionBoardId");
        almConfigId = (String)reqbody.get("almConfigId");
        syncItems = (String)reqbody.get("syncItems");
        sessionId = (String)reqbody.get("sessionId");
        syncFilters = (Map<String, Object>) reqbody.get("syncFilters");
        lastSyncDate = (Map<String,String>) reqbody.get("lastSyncDate");
        isReadOnly = Boolean.parseBoolean(""+reqbody.get("isReadOnly"));
        linkMappingsByFilters = (String)reqbody.get("linkMappingsByFilters");
        issueTypesByFilters = (String)reqbody.get("issueTypesByFilters");
        auditLog = (String)reqbody.get("auditLog");
        eventType = (String)reqbody.get("eventType");

        if(PropertyValidator.isValid(reqbody.get("removeEmptyCards"))) {
          removeEmptyCards = (Boolean)reqbody.get("removeEmptyCards");
        }

        if(Boolean.TRUE.equals(isReadOnly))
          resynLogs(null, sessionBoardId, null);

        //save audit log
        if(PropertyValidator.isValid(auditLog)){
          AuditLog auditLogObject = new AuditLog(sessionBoardId, eventType, auditLog);
          auditLogRepository.save(auditLogObject);
        }

        if(PropertyValidator.isValid(syncItems)){
          itemIdsToSync = mapper.readValue(syncItems, 
              mapper.getTypeFactory().constructCollectionType(List.class, String.class));
        }
        if(PropertyValidator.isValid(syncFilters)){
          filterIdsToSync = syncFilters.keySet();
        }
        if(PropertyValidator.isValid(almConfigId)){
          almConfigurations = almConfigurationsRepository.findOne(almConfigId);
        }
      }catch(Exception e){
        String err = StringUtils.getTraceString(e);
        LOGGER.error(err);
        HashMap<String,Object> exp = new HashMap<>();
        exp.put("kendisError", err);
        KendisUtils.onResyncError(syncId, "/resync/feature", gson.toJson(exp), sessionBoardId,
            pushResponseRepository);
      }


      try {
        if(!isReadOnly)
          customRepositoryImpl.checkIfSessionLocked(sessionId, 
              (PropertyValidator.isValid(eventType)
                  && eventType.indexOf("_ADD_DEL")>-1) ? "Add/Remove" : "Resync");

        boolean bucketSync = false;
        if(resyncParams.bucketSync) {
          bucketSync = true;
        }
        resyncParams.bucketSync = false;

        boolean anySyncedDone = false;
        boolean validateFilter = true;
        boolean chunkedKeys = false;
        if(PropertyValidator.isValid(filterIdsToSync)) {

          if(PropertyValidator.isValid(linkMappingsByFilters)) {
            almConfigurations = this.saveLinkMappingOnResync(almConfigurations, linkMappingsByFilters, issueTypesByFilters);
          }

          if(resyncParams.isReferesh || resyncParams.isAutoSync ||
              (!resyncParams.isReferesh && !isReadOnly)) {
            validateFilter = false;
          }

          for(String filterId : filterIdsToSync) {

            try {
              if(PropertyValidator.isValid(almConfigurations.getFeatureFilter())) {
                for(JiraFilter filter : almConfigurations.getFeatureFilter()) {
                  if(filterId.equals(filter.getId())) {
                    boolean anyLastSync = ((lastSyncDate != null) && lastSyncDate.containsKey(filter.getId()));
                    if(!validateFilter || anyLastSync) {
                      if(syncFilters.get(filter.getId()) instanceof java.util.List) {
                        filter.setIssueKeys((List<String>)syncFilters.get(filter.getId()));
                      } else if(filter.getId().equals(syncFilters.get(filter.getId()))){

                        if(!chunkedKeys){
                          syncFilters = customRepositoryImpl
                              .findJiraItemsByFilter(sessionBoardId, filterIdsToSync, resyncParams.jiraIdsMap);
                          chunkedKeys = true;
                        }
                        filter.setIssueKeys((List<String>)syncFilters.get(filter.getId()));
                      }
                    }
                    filterResult = almSyncService.retrieveDataAgainstJiraFilter2(
                        filter,almConfigId,filter.getFeatureLinkMappings(),
                        sessionBoardId, syncId, sessionId, null, true,isReadOnly, validateFilter,
                        removeEmptyCards,resyncParams);

                    if((!isReadOnly && resyncParams.isReferesh) || anyLastSync) {
                      filter.setLastSyncDate(new Date());
                      anySyncedDone = true;
                    }

                    Object count = filterResult.get("count");
                    if(PropertyValidator.isValid(count) && (count instanceof Integer))
                      counter += (Integer)count;
                  }
                }
              }
            } catch (BradevanJiraException jiraException) {
              KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException), 
                  sessionBoardId, pushResponseRepository);
            }
            catch(Exception ex) {
              KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(ex), 
                  sessionBoardId, pushResponseRepository);
            }
          }
        }

        if(anySyncedDone && !isReadOnly) 
          almConfigurations = almConfigurationsRepository.save(almConfigurations);

        /**===========================
         * CELL SYNC sync starts here
         *============================*/
        if(PropertyValidator.isValid(itemIdsToSync)) {
          try {
            List<Item> itemsToSync = itemRepository.findByIdIn(itemIdsToSync);
            if(PropertyValidator.isValid(itemsToSync)) {

              Map<String, JiraFilter> featureChildLinkTypeMap = new HashMap<>();
              Map<String, List<String>> jiraKeysGroupByUser = new HashMap<>();
              Map<String, List<Item>> itemsGroupByUser = new HashMap<>();
              Map<String,User> usersMap = new HashMap<>();
              List<BacklogMappingLinks> featureChildMappingLinks = new ArrayList<>();
              List<String> jiraKeys = new ArrayList<>();

              for(Item itemToSync:itemsToSync) {
                if(PropertyValidator.isValid(itemToSync.getJiraId()) &&
                    PropertyValidator.isValid(itemToSync.getJiraKey())) {
                  jiraKeys.add(itemToSync.getJiraKey());

                  if(PropertyValidator.isValid(itemToSync.getFetchedBy())){
                    if(!jiraKeysGroupByUser.containsKey(itemToSync.getFetchedBy().getId())) {
                      jiraKeysGroupByUser.put(itemToSync.getFetchedBy().getId(), new ArrayList<>());
                      itemsGroupByUser.put(itemToSync.getFetchedBy().getId(), new ArrayList<>());
                      usersMap.put(itemToSync.getFetchedBy().getId(), itemToSync.getFetchedBy());
                    }
                    jiraKeysGroupByUser.get(itemToSync.getFetchedBy().getId()).add(itemToSync.getJiraKey());
                    itemsGroupByUser.get(itemToSync.getFetchedBy().getId()).add(itemToSync);
                  }
                  else {
                    if(!jiraKeysGroupByUser.containsKey(null)) {
                      jiraKeysGroupByUser.put(null, new ArrayList<>());
                      itemsGroupByUser.put(null, new ArrayList<>());
                      usersMap.put(null, null);
                    }
                    jiraKeysGroupByUser.get(null).add(itemToSync.getJiraKey());
                    itemsGroupByUser.get(null).add(itemToSync);
                  }
                }

                if(PropertyValidator.isValid(itemToSync.getJiraId())){

                  if(!PropertyValidator.isValid(itemToSync.getJiraFilter()) ||
                      (PropertyValidator.isValid(itemsToSync) && itemToSync.getJiraFilter().contains("AddExisting"))) {

                    BacklogMappingLinks bmlink = new BacklogMappingLinks();
                    bmlink.setLinkTypes(itemToSync.getLinkTypes());
                    bmlink.setProjectKey(itemToSync.getJiraProjectKey());

                    featureChildMappingLinks = new ArrayList<>();
                    featureChildMappingLinks.add(bmlink);

                    JiraFilter jfilter = new JiraFilter();
                    jfilter.setId(itemToSync.getJiraFilter());
                    jfilter.setFeatureLinkMappings(featureChildMappingLinks);
                    featureChildLinkTypeMap.put(itemToSync.getJiraId(), jfilter);
                  }
                  else{
                    String savedItemFilter = itemToSync.getJiraFilter();
                    JiraFilter jiraFilter = almConfigurations.getFeatureFilter().stream().filter(
                        jfilter -> jfilter.getId().equals(savedItemFilter)).findAny().orElse(null);
                    if(PropertyValidator.isValid(jiraFilter) && PropertyValidator.isValid(jiraFilter.getId()))
                      featureChildLinkTypeMap.put(itemToSync.getJiraId(), jiraFilter);
                  }
                }
              }

              for(String userId:jiraKeysGroupByUser.keySet()) {
                List<String> jiraKeys1 = jiraKeysGroupByUser.get(userId);
                resyncParams.items = itemsGroupByUser.get(userId);
                User filterUser = usersMap.get(userId);

                String jiraKeysStr = String.join(",", jiraKeys1);
                if(PropertyValidator.isValid(jiraKeysStr)) {

                  String jql = " key IN (" + jiraKeysStr +") ";
                  JiraFilter filter = new JiraFilter();
                  filter.setIndividualSync(true);
                  filter.setFilterFetchedBy(filterUser);
                  filter.setJql(jql);
                  filterResult = almSyncService.retrieveDataAgainstJiraFilter2(
                      filter, almConfigurations.getId(), null, 
                      itemsToSync.get(0).getSessionBoards().get(0).getId(), syncId, 
                      itemsToSync.get(0).getSessionBoards().get(0).getSession().getId(),
                      featureChildLinkTypeMap, true, isReadOnly, false,removeEmptyCards,resyncParams);
                }else{
                  LOGGER.error("Invalid jiraKeysStr for cell sync.");
                }
              }
            }
          } catch (BradevanJiraException jiraException) {
            KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException), 
                sessionBoardId, pushResponseRepository);
          }
        }


        /**===========================
         * Bucket sync starts here
         *============================*/
        if(bucketSync){
          try {
            resyncParams.bucketSync = true;
            JiraFilter filter = new JiraFilter("bucket");
            filterResult = almSyncService.retrieveDataAgainstJiraFilter2(
                filter, almConfigId,null, sessionBoardId, syncId, sessionId, 
                null, true,isReadOnly, false,removeEmptyCards,resyncParams);
          } catch (BradevanJiraException jiraException) {
            KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException), 
                sessionBoardId, pushResponseRepository);
          }
        }
      } catch (BradevanJiraException jiraException) {
        if (HttpStatus.LOCKED.toString().equals(String.valueOf(jiraException.getCode()))) {
          isLocked = true;
          KendisUtils.onResyncError(syncId, "/resync/feature", gson.toJson(jiraException), 
              sessionBoardId, pushResponseRepository);
        } else {
          KendisUtils.onResyncError(syncId, "/resync/feature", StringUtils.getTraceString(jiraException),
              sessionBoardId, pushResponseRepository);
        }
      } catch(Exception e) {
        String err = StringUtils.getTraceString(e);
        LOGGER.error(err);
        HashMap<String,Object> exp = new HashMap<>();
        exp.put("kendisError", err);
        KendisUtils.onResyncError(syncId, "/resync/feature", gson.toJson(exp), sessionBoardId,
            pushResponseRepository);
      }

      if(!isReadOnly) {
        if(!isLocked)
          customRepositoryImpl.removeSessionLock(sessionId);
        if(resyncParams.isNotification) {
          SessionBoard board = sessionBoardRepository.findById(sessionBoardId);
          if(board.getNoticationCounter()!=null && board.getNoticationCounter()>0){
            int diff = board.getNoticationCounter()-counter;
            if(diff > -1){
              customRepositoryImpl.updateNoticationCount(sessionBoardId, diff);
            }
          }
        }
      }
      if(!isLocked) {
        KendisUtils.onResyncComplete(syncId, "/resync/feature", payload, isReadOnly,(AlmAccount)filterResult.get("almAccount"), sessionBoardId,
            pushResponseRepository);
      }
    });
    thread.start();
    return null;
  }

      /**
   * <p>
   * Create resync logs excel file.
   * <p>
   * @param requestBody Logs in json format
   * @return return download file path
   */
  @RequestMapping("/logdata/{action}/{sessionBoardId}")
  @ResponseBody
  public ResponseEntity<Object> resynLogs(@PathVariable final String action, 
      @PathVariable final String sessionBoardId,
      @RequestBody final HashMap<String, String> requestBody) {
    try{
      if(action != null) {
        if("remove".equals(action)) {
          //nothing is exported on remove
        } else if ("download".equals(action) || "notify".equals(action)) {
          //To download the resync logs in excel format
          Gson gson = new Gson();
          String resync_logs = requestBody.get("data");

          String actionName = requestBody.get("actionName");
          if(!PropertyValidator.isValid(actionName)) {
            actionName = "items";
          }
          actionName = actionName.replaceAll(" ", "_");

          HashMap<String, LinkedHashSet<HashMap<String,? super Object>>> chunks = new HashMap<>();
          if(PropertyValidator.isValid(resync_logs)){
            TypeToken<HashMap<String, LinkedHashSet<HashMap<String,? super Object>>>> chunksType =
                new TypeToken<HashMap<String, LinkedHashSet<HashMap<String, ? super Object>>>>() {};
                chunks = gson.fromJson(resync_logs, chunksType.getType());  
          }
          SecureUser secureUser = (SecureUser) SecurityContextHolder
              .getContext().getAuthentication().getPrincipal();
          User loggedInUser = (User) secureUser.getUserContextDTO()
              .getContextMap().get("user");  
          SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
          String filePath = exportService.exportLogData(sessionBoard, chunks, null, requestBody);

          SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

          String downloadName = AlmUtils.cleanText(sessionBoard.getSession().
              getTitle())+"_"+actionName+"_logs_"+formatter.format(new Date())+".xls";
          HashMap<String,Object> data = new HashMap<>();
          data.put("srcPath",URLEncoder.encode(filePath, "UTF-8"));
          data.put("name",URLEncoder.encode(downloadName, "UTF-8"));
          if ("download".equals(action)) {
            return new ResponseEntity<Object>(data, HttpStatus.OK);
          } else if ("notify".equals(action)) {
            return null;
          }
        }
      }
      return null;
    } catch(Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));

      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }

      /**
   * Save/update jira link mappings during resync.
   * 
   * @param almConfig almConfig object
   * @param linkMappingsByFilters , string object of JiraFilter mapping
   * @param issueTypesByFilters, selected types map 
   * @return AlmConfigurations updated object 
   */
  private AlmConfigurations saveLinkMappingOnResync(AlmConfigurations almConfig,String linkMappingsByFilters,
      String issueTypesByFilters){

    Gson gson = new Gson();
    TypeToken<Map<String, Collection<BacklogMappingLinks>>> linkMappingsType = 
        new TypeToken<Map<String, Collection<BacklogMappingLinks>>>() {};
        TypeToken<Map<String, Map<String,Boolean>>> issueTypesType = new TypeToken<Map<String, Map<String,Boolean>>>() {};
        Map<String, Collection<BacklogMappingLinks>> newLinkMappings = 
            gson.fromJson(linkMappingsByFilters, linkMappingsType.getType());
        Map<String,Map<String,Boolean>> newSelectedTypes = new HashMap<>(); 

        if(PropertyValidator.isValid(issueTypesByFilters)){
          newSelectedTypes = gson.fromJson(issueTypesByFilters, issueTypesType.getType());  
        }


        List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
        if(!PropertyValidator.isValid(featureFilters))
          featureFilters = new ArrayList<>();

        if(!PropertyValidator.isValid(almConfig.getFeatureMappings()))
          almConfig.setFeatureMappings(new ArrayList<>());


        for(JiraFilter jiraFilter:featureFilters){
          if(newLinkMappings.get(jiraFilter.getId())!=null) {
            if(!PropertyValidator.isValid(jiraFilter.getFeatureLinkMappings()))
              jiraFilter.setFeatureLinkMappings(new ArrayList<>());

            jiraFilter.getFeatureLinkMappings().addAll(newLinkMappings.get(jiraFilter.getId()));
            almConfig.addInFeatureMappings(newLinkMappings.get(jiraFilter.getId()));
          }

          if(newSelectedTypes.get(jiraFilter.getId())!=null){
            if(PropertyValidator.isValid(jiraFilter.getChildIssueTypes())) {
              jiraFilter.getChildIssueTypes().putAll(newSelectedTypes.get(jiraFilter.getId()));
            }
            else
              jiraFilter.setChildIssueTypes(newSelectedTypes.get(jiraFilter.getId()));
          }	
        }
        almConfig = almConfigurationsRepository.save(almConfig);	  
        return almConfig;	
  }

	@RequestMapping("/team/settings/save")
	public ResponseEntity<Object> saveTeamMapping(@RequestBody String payload) {
		try {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("success", false);

			Boolean isAdditionalFieldEnabled = new Boolean(env.getProperty("isAdditionalFieldEnabled"));
			Gson gson = new Gson();
			Type T = new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> reqbody = gson.fromJson(payload, T);

			String almConfigId = (String) reqbody.get("almConfigId");
			String almAccountId = (String) reqbody.get("almAccountId");
			String sessionBoardId = (String) reqbody.get("sessionBoardId");
			String sessionId = (String) reqbody.get("sessionId");
			String teamId = (String) reqbody.get("teamId");
			Boolean syncWithJira = (Boolean) reqbody.get("syncWithJira");
			Boolean resyncBoard = (Boolean) reqbody.get("reSyncRequired");

			String teamContainersJson = (String) reqbody.get("teamContainers");
			String backlogMappingJson = (String) reqbody.get("backlogMapping");

			ResyncParamsVO syncUitls = new ResyncParamsVO();

			ObjectMapper map = new ObjectMapper();
			List<ItemSyncMapper> itemSyncMappers = null;

			try {
				itemSyncMappers = map.readValue(teamContainersJson, map.getTypeFactory()
						.constructCollectionType(List.class, ItemSyncMapper.class));
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			List<ItemSyncMapper> itemSyncMappersToBeDeleted = new ArrayList<>();
			List<ItemSyncMapper> savedItemSyncMappers = new ArrayList<>();

			//Get saved mappings 
			savedItemSyncMappers = itemSyncMapperRepository.findBySessionBoardAndTeam(new SessionBoard(sessionBoardId),
					new Team(teamId));
			if (PropertyValidator.isValid(savedItemSyncMappers)) {
				for (ItemSyncMapper itemSyncMapper : itemSyncMappers) {
					if (PropertyValidator.isValid(itemSyncMapper.getId())) {
						int savedIndex = savedItemSyncMappers.indexOf(itemSyncMapper);
						ItemSyncMapper savedItemSyncMapper = savedIndex >= 0
								? savedItemSyncMappers.get(savedIndex) : null;
						if (PropertyValidator.isValid(savedItemSyncMapper)) {
							if (PropertyValidator.isValid(savedItemSyncMapper.getSprint())
									&& PropertyValidator.isValid(itemSyncMapper.getSprint())) {
								if (!savedItemSyncMapper.getSprint().getJiraId()
										.equals(itemSyncMapper.getSprint().getJiraId())) {
									itemSyncMappersToBeDeleted.add(savedItemSyncMapper);
								}
							} else if (!PropertyValidator.isValid(savedItemSyncMapper.getSprint())
									&& PropertyValidator.isValid(itemSyncMapper.getSprint())) {
								itemSyncMappersToBeDeleted.add(savedItemSyncMapper);
							} else if (PropertyValidator.isValid(savedItemSyncMapper.getSprint())
									&& !PropertyValidator.isValid(itemSyncMapper.getSprint())) {
							}
						}
					}
				}
			}

			AlmConfigurations configurations = almConfigurationsRepository.findOne(almConfigId);
			BacklogMapping backlogMapping = gson.fromJson(backlogMappingJson, BacklogMapping.class);

			if (syncWithJira) {
				planService.convertJiraSprints(backlogMapping.getBoardId(), almAccountId, sessionBoardId);
				if (PropertyValidator.isValid(backlogMapping.getProjectKeys())) {
					for (String pKey : backlogMapping.getProjectKeys()) {
						almSyncService.retrieveJiraProjectFields(configurations.getAlmAccount(), pKey, true, false);
					}
				}
			}

			List<BacklogMapping> teamMappings = configurations.getTeamMappings();
			boolean teamFound = false;

			if (PropertyValidator.isValid(teamMappings)) {
				for (int i = 0; i < teamMappings.size(); i++) {
					if (teamMappings.get(i).getTeamId().equals(teamId)) {
						teamMappings.set(i, backlogMapping);
						teamFound = true;
						break;
					}
				}
			} else {
				teamMappings = new ArrayList<>();
				teamMappings.add(backlogMapping);
				teamFound = true;
			}
			if (!teamFound) {
				teamMappings.add(backlogMapping);
			}
			configurations.setTeamMappings(teamMappings);
			almConfigurationsRepository.save(configurations);

			if (PropertyValidator.isValid(backlogMapping.getProjectKeys())) {
				List<Status> statuses = new ArrayList<>();
				for (String jiraProjKey : backlogMapping.getProjectKeys()) {
					if (!statusRepository.existsByJiraProjKeyAndSessionId(jiraProjKey, sessionId)) {
						statuses.addAll(syncUitls.retrieveAndConvertJiraStatuses(jiraProjKey,
								configurations.getAlmAccount(), sessionId, null, false, importUtil, statusRepository));
					}
				}
				responseJson.put("newJiraStatuses", statuses);
			}

			if (PropertyValidator.isValid(itemSyncMappers)) {
				if (syncWithJira) {
					String toZoneId = TimeZone.getDefault().getID();
					String sTime = null;
					String eTime = null;

					//Fetch user's timezone from JIRA
					HashMap<String, Object> validationJson = almSyncService.validateAlmAccountUser(
							configurations.getAlmAccount(), UserContextUtil.getUserContext().getLoggedInUser());

					Map<String, Object> jiraUser = JiraUtils.getJiraUser(validationJson);

					if (jiraUser.containsKey("timeZone")) {
						toZoneId = (String) jiraUser.get("timeZone");
					}
					List<AlmError> almErrors = new ArrayList<>();
					for (int i = 0; i < itemSyncMappers.size(); i++) {

						if (PropertyValidator.isValid(itemSyncMappers.get(i).getSprint())) {

							if ("0".equals(itemSyncMappers.get(i).getSprint().getJiraId())) {
								itemSyncMappers.get(i).setSprint(null);
							} else if ("+1".equals(itemSyncMappers.get(i).getSprint().getJiraId())) {
								// create a new sprint in Jira
								try {
									itemSyncMappers.get(i).setSprint(planService.createSprintInJira(
											itemSyncMappers.get(i), configurations.getAlmAccount(),
											backlogMapping,
											containerRepository.findOne(itemSyncMappers.get(i).getContainer().getId()),
											sessionBoardId, toZoneId, sTime, eTime));
									itemSyncMappers.get(i).setCreateNewInJira(Boolean.FALSE);
								} catch (BradevanJiraException vJe) {
									if (!PropertyValidator.isValid(vJe.getAlmError().getDescription())) {
										vJe.getAlmError().setDescription(vJe.getAlmError().getErrorJson());
									}
									almErrors.add(vJe.getAlmError());
								}

							} else {
								Sprint sprint = sprintRepository
										.findSprintByJiraIdAndIsVersionAndAlmAccountIdAndSessionBoardId(
												itemSyncMappers.get(i).getSprint().getJiraId(),
												itemSyncMappers.get(i).getSprint().getIsVersion(), almAccountId,
												sessionBoardId);
								itemSyncMappers.get(i).setSprint(sprint);
							}
						}
					}
					
					if (PropertyValidator.isValid(almErrors)) {
						return new ResponseEntity<>(almErrors, HttpStatus.BAD_REQUEST);
					}
					itemSyncMappers = itemSyncMapperRepository.save(itemSyncMappers);
				} else {
					itemSyncMapperRepository.delete(itemSyncMappers);
				}
			}

			responseJson.put("teamId", teamId);
			responseJson.put("syncWithJira", syncWithJira);
			responseJson.put("itemSyncMappers", itemSyncMappers);
			responseJson.put("backlogMapping", backlogMapping);
			responseJson.put("success", true);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/basic/save")
	public ResponseEntity<Object> saveBasicSettings(@RequestBody HashMap<String, Object> request) {
		String sessionStr = (String) request.get("session");
		String metaMap = (String) request.get("metaMap");
		String getJiraColorsMap = (String) request.get("getJiraColors");
		ObjectMapper mapper = new ObjectMapper();
		Session session;
		try {
			session = mapper.readValue(sessionStr, Session.class);
			Object getJiraColorsVal = mapper.readValue(getJiraColorsMap, java.lang.Object.class);
			HashMap<String, Object> mapForJiraColors = (HashMap<String, Object>) getJiraColorsVal;
			Session savedSession = sessionRepository.findOne(session.getId());
			savedSession.setTitle(session.getTitle());
			savedSession.setParentItem(session.getParentItem());
			savedSession.setChildItem(session.getChildItem());
			savedSession.setParentItems(session.getParentItems());
			savedSession.setChildItems(session.getChildItems());
			
			savedSession.setSprintLabel(session.getSprintLabel());
			savedSession.setSprintsLabel(session.getSprintsLabel());
			
			savedSession.setTeamLabel(session.getTeamLabel());
			savedSession.setTeamsLabel(session.getTeamsLabel());
			
			savedSession.setJiraBaseURL(session.getJiraBaseURL());
			
			savedSession.setStartDate(session.getStartDate());
			savedSession.setEndDate(session.getEndDate());
			savedSession.setPlanningStartDate(session.getPlanningStartDate());
			savedSession.setPlanningEndDate(session.getPlanningEndDate());
			savedSession.setReadOnlyWithOutALMProfile(session.getReadOnlyWithOutALMProfile());
			savedSession.setHidePiJourney(session.getHidePiJourney());
			savedSession.setHideMilestonesBar(session.getHideMilestonesBar());
			savedSession.setMilestoneWidgetHeader(session.getMilestoneWidgetHeader());
			
			savedSession.setPrefix(session.getPrefix());
			savedSession.setPrefixColor(session.getPrefixColor());
			savedSession.setParentItemColor(session.getParentItemColor());
			savedSession.setChildItemColor(session.getChildItemColor());
			savedSession.setParentItemTextColor(session.getParentItemTextColor());
			savedSession.setChildItemTextColor(session.getChildItemTextColor());
			savedSession.setKendisOnlyLayout(session.getKendisOnlyLayout());
			savedSession.setItemParent(session.getItemParent());
			savedSession.setTeamSettings(session.getTeamSettings());
			
			if (PropertyValidator.isValid(mapForJiraColors) && PropertyValidator.isValid(mapForJiraColors.get("isJiraColorsEnabled"))) {
				Boolean isJiraColorsEnabled = (Boolean) mapForJiraColors.get("isJiraColorsEnabled");
				if (isJiraColorsEnabled) {
					if (PropertyValidator.isValid(mapForJiraColors.get("additionalFieldsValues"))) {
						List<ItemJiraFieldMap> additionalFieldsValues = (List<ItemJiraFieldMap>) mapForJiraColors.get("additionalFieldsValues");
						savedSession.setFieldsValuesForColors(additionalFieldsValues);
					}
					savedSession.setIsJiraColorsEnabled(true);
				}else {
					savedSession.setIsJiraColorsEnabled(false);
					savedSession.setFieldsValuesForColors(new ArrayList<>());
				}
			}
			sessionRepository.save(savedSession);
			
			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Board");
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

	@RequestMapping("/team/sequence")
	public ResponseEntity<Object> saveTeamSequence(@RequestBody String payload) {
		Gson g = new Gson();
		Type T = new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
		}.getType();
		HashMap<String, Object> reqbody = g.fromJson(payload, T);
		String boardId = (String) reqbody.get("sessionBoardId");
		String seq = (String) reqbody.get("teamSequence");
		String[] teamSequence = seq.split(",");
		
		customRepository.updateTeamSequenceByBoardId(boardId, teamSequence);
		
		return null;
	}

	@RequestMapping("/linkjiradependency/save")
	public ResponseEntity<Object> saveLinkJiraDependency(@RequestBody final HashMap<String, Object> request) {
		String sessionStr = (String) request.get("session");
		String mappingsStr = null;
		List<FieldMapping> mappings = null;
		if (request.containsKey("mappings")) {
			mappingsStr = (String) request.get("mappings");
		}
		String teamSprintDependencyLimitStr = (String) request.get("teamSprintDependencyLimit");
		ObjectMapper mapper = new ObjectMapper();
		List<TeamSprintDependencyLimit> TeamSprintDependencyLimitList = null;
		try {
			Session session = mapper.readValue(sessionStr, Session.class);
			if (mappingsStr != null) {
				mappings = mapper.readValue(mappingsStr, new TypeReference<List<FieldMapping>>() {
				});
			}
			Session savedSession = sessionRepository.findOne(session.getId());
			savedSession.setJiraLinkTypes(session.getJiraLinkTypes());
			savedSession.setJiraDependencyEnabled(session.getJiraDependencyEnabled());
			savedSession.setJiraFeatureParentEnabled(session.getJiraFeatureParentEnabled());
			savedSession.setJiraFeatureParentIssueType(session.getJiraFeatureParentIssueType());
			savedSession.setJiraFeatureParentLinkType(session.getJiraFeatureParentLinkType());
			if (!PropertyValidator.isValid(savedSession.getJiraLinkTypesCached()))
				savedSession.setJiraLinkTypesCached(new HashSet<>());
			if (PropertyValidator.isValid(session.getJiraLinkTypes()))
				savedSession.getJiraLinkTypesCached().addAll(session.getJiraLinkTypes());

			if (Boolean.FALSE.equals(session.getJiraSharedSprintFieldEnabled())
					&& PropertyValidator.isValid(savedSession.getAlmConfigurations())
					&& PropertyValidator.isValid(savedSession.getAlmConfigurations().get(0).getTeamMappings())) {
				for (BacklogMapping backlogMapping : savedSession.getAlmConfigurations().get(0).getTeamMappings()) {
					backlogMapping.setJiraFieldMap(null);
				}
			} else {
				if (Boolean.TRUE.equals(session.getJiraSharedSprintFieldEnabled())
						&& PropertyValidator.isValid(savedSession.getJiraSharedSprintField())
						&& !savedSession.getJiraSharedSprintField().getKey()
								.equals(session.getJiraSharedSprintField().getKey())
						&& PropertyValidator.isValid(savedSession.getAlmConfigurations().get(0).getTeamMappings())) {
					for (BacklogMapping backlogMapping : savedSession.getAlmConfigurations().get(0).getTeamMappings()) {
						backlogMapping.setJiraFieldMap(null);
					}
				}
			}

			savedSession.setJiraSharedSprintFieldEnabled(session.getJiraSharedSprintFieldEnabled());
			savedSession.setJiraSharedSprintField(session.getJiraSharedSprintField());

			savedSession.setDependencyReceiveLimit(session.getDependencyReceiveLimit());
			savedSession.setFlaggedFieldEnabled(session.getFlaggedFieldEnabled());
			savedSession.setKendisFlaggedFieldEnabled(session.getKendisFlaggedFieldEnabled());
			savedSession.setJiraFlaggedFieldEnabled(session.getJiraFlaggedFieldEnabled());
			savedSession.setJiraFlaggedField(session.getJiraFlaggedField());
			savedSession.setJiraSynapseRTEnabled(session.getJiraSynapseRTEnabled());
			savedSession.setItemLinkStatusDependentOn(session.getItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfItemReOpen(session.getReOpenDependencyIfItemReOpen());
			savedSession.setIgnoreUpdateIfManualResolvedForItem(session.getIgnoreUpdateIfManualResolvedForItem());
			savedSession.setSubItemLinkStatusDependentOn(session.getSubItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfSubItemReOpen(session.getReOpenDependencyIfSubItemReOpen());
			savedSession.setIgnoreUpdateIfManualResolvedForSubItem(session.getIgnoreUpdateIfManualResolvedForSubItem());

			savedSession.setAdditionalFieldsEnabled(session.getAdditionalFieldsEnabled());
			savedSession.setAdditionalFieldsJiraTimeZone(session.getAdditionalFieldsJiraTimeZone());
			savedSession.setAdditionalFieldsValuesUserStory(session.getAdditionalFieldsValuesUserStory());
			savedSession.setAdditionalFieldsValuesFeature(session.getAdditionalFieldsValuesFeature());
			savedSession.setAdditionalFieldsTypesUserStory(session.getAdditionalFieldsTypesUserStory());
			savedSession.setAdditionalFieldsTypesFeature(session.getAdditionalFieldsTypesFeature());

			savedSession.setwsjfAlmEnabled(session.getwsjfAlmEnabled());
			savedSession.setWsjfKendisEnabled(session.getWsjfKendisEnabled());
			savedSession.setStartSprintWebhookEnabled(session.getStartSprintWebhookEnabled());
			savedSession.setEndSprintWebhookEnabled(session.getEndSprintWebhookEnabled());
			savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setWsjfEnabled(session.getWsjfEnabled());
			savedSession.setWsjfWithMappingEnabled(session.getWsjfWithMappingEnabled());

			savedSession.setLineArrowDirection(session.getLineArrowDirection());
			savedSession.setBucketEnabled(session.getBucketEnabled());
			savedSession.setBuckets(session.getBuckets());
			savedSession.setReverseDependencyDirection(session.getReverseDependencyDirection());
			savedSession.setKendisLinkTypeDisabled(session.getKendisLinkTypeDisabled());
			if (Boolean.TRUE.equals(session.getwsjfAlmEnabled())) {
				savedSession.setwsjfAlmFieldKey(session.getwsjfAlmFieldKey());
			} else {
				savedSession.setwsjfAlmFieldKey(null);
			}
			if (PropertyValidator.isValid(savedSession.getAdditionalFieldsJiraTimeZone())) {
				// Replace the time zone with the one of the logged-in user's Jira account, if available
				AlmAccount almAccount = AlmUtils
						.getALMAcount(savedSession.getAlmConfigurations().get(0).getAlmAccount().getId(), almAccountRepository);
				Map<String, Object> jiraUser = JiraUtils
						.getJiraUser(almSyncService.validateAlmAccountUser(almAccount, UserContextUtil.getUserContext().getLoggedInUser()));
				if (jiraUser.containsKey("timeZone"))
					savedSession.setAdditionalFieldsJiraTimeZone((String) jiraUser.get("timeZone"));
			}
			if (Boolean.TRUE.equals(savedSession.getWsjfEnabled())) {
				aLMSyncService.createScoreCard(session, savedSession);
				if (mappings != null) {
					aLMSyncService.saveMappings(session, mappings);
				}
				if (PropertyValidator.isValid(savedSession.getAlmConfigurations())) {
					almConfigurationsRepository.save(savedSession.getAlmConfigurations());
				}
			}
			savedSession = sessionRepository.save(savedSession);

			customRepositoryImpl.addItemsAsBuckets(savedSession);

			if (teamSprintDependencyLimitStr != null) {
				TeamSprintDependencyLimitList = (List<TeamSprintDependencyLimit>) mapper.readValue(
						teamSprintDependencyLimitStr, mapper.getTypeFactory().constructCollectionType(List.class, TeamSprintDependencyLimit.class));
				TeamSprintDependencyLimitList = TeamSprintDependencyLimitRepository.save(TeamSprintDependencyLimitList);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	@RequestMapping("/team/addToWorkspace")
	public ResponseEntity<Object> addTeamToWorkspace(@RequestBody final Team team) {
		Team saveTeam = teamRepository.findOne(team.getId());
		if (saveTeam.getWorkSpaces() == null) {
			saveTeam.setWorkSpaces(new ArrayList<>());
		}
		saveTeam.getWorkSpaces().add(team.getWorkSpaces().get(0));
		teamRepository.save(saveTeam);
		Team dbTeam = teamRepository.findOne(team.getId());
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", true);
		responseJson.put("team", dbTeam);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/team/save")
	public ResponseEntity<Object> saveTeam(@RequestBody final String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		try {
			final JSONObject jObj = new JSONObject(payload);
			final ObjectMapper mapper = new ObjectMapper();
			Team team = (mapper.readValue(jObj.getString("team"), Team.class));
			Team savedTeam = null;
			if (PropertyValidator.isValid(team)) {
				if (PropertyValidator.isValid(team.getId())) {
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
					if (PropertyValidator.isValid(team.getSequence())) {
						savedTeam.setSequence(team.getSequence());
					}
					savedTeam = teamRepository.save(savedTeam);
					final boolean titleUpdatedFlag = titleUpdated;
					// Propagate a changed title to the board teams of linked risks in the background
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

				} else {
					savedTeam = teamRepository.save(team);
					String sessionBoardId = jObj.getString("sessionBoardId");
					if (PropertyValidator.isValid(sessionBoardId)) {
						SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
						List<Team> teams = sessionBoard.getTeams();
						if (!PropertyValidator.isValid(teams)) {
							teams = new ArrayList<>();
						}
						teams.add(savedTeam);
						sessionBoard.setTeams(teams);

						if (PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
							sessionBoard.setTeamSequence(ArrayUtils.add(sessionBoard.getTeamSequence(),
									sessionBoard.getTeamSequence().length, savedTeam.getId()));
						}
						sessionBoardRepository.save(sessionBoard);

						if (sessionBoard.getSession().getAlmEnabled()) {
							AlmConfigurations config = sessionBoard.getSession().getAlmConfigurations().get(0);
							List<BacklogMapping> teamMappings = config.getTeamMappings();
							BacklogMapping backlogObj = new BacklogMapping();
							backlogObj.setTeamId(savedTeam.getId());
							backlogObj.setBacklogId(UUID.randomUUID().toString());
							if (!PropertyValidator.isValid(teamMappings)) {
								teamMappings = new ArrayList<>();
							}
							teamMappings.add(backlogObj);
							config.setTeamMappings(teamMappings);
							almConfigurationsRepository.save(config);
							responseJson.put("teamMap", backlogObj);
						}
						responseJson.put("teamSequence", sessionBoard.getTeamSequence());

						almSyncService.updateTeamSprintDependencyOnAddTeam(sessionBoard, savedTeam);

					}

					responseJson.put("newTeam", true);
					if (PropertyValidator.isValid(savedTeam)) {
						AuditLog auditLogObject = new AuditLog(sessionBoardId, "TEAM_ADD", null);
						auditLogObject.setEventText("Team " + savedTeam.getTitle() + " added");
						auditLogRepository.save(auditLogObject);
					}
				}
			}
			if (PropertyValidator.isValid(savedTeam)) {
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);
			}
		} catch (Exception e) {
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/audit")
	public ResponseEntity<Object> saveAuditChanged(@RequestBody AuditLog audit) {
		try {
			if (PropertyValidator.isValid(audit)) {
				audit = auditLogRepository.save(audit);
			}
			return new ResponseEntity<>(audit, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e), "saveSyncSetting failed with exeption");
			return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/team/associate")
	public ResponseEntity<Object> associateTeam(@RequestBody final String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
		String teamId = (String) reqbody.get("teamId");
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		if (PropertyValidator.isValid(sessionBoardId) && PropertyValidator.isValid(teamId)) {
			Team team = teamRepository.findOne(teamId);
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			List<Team> teams = sessionBoard.getTeams();
			if (!PropertyValidator.isValid(teams)) {
				teams = new ArrayList<>();
			}

			for (Team t : teams) {
				if (t.getId().equals(team.getId())) {
					responseJson.put("success", false);
					responseJson.put("reason", "AlreadyExist");
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
			}
			teams.add(team);
			sessionBoard.setTeams(teams);

			if (PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
				sessionBoard.setTeamSequence(ArrayUtils.add(sessionBoard.getTeamSequence(),
						sessionBoard.getTeamSequence().length, team.getId()));
			}
			sessionBoardRepository.save(sessionBoard);
			if (sessionBoard.getSession().getAlmEnabled()) {
				AlmConfigurations config = sessionBoard.getSession().getAlmConfigurations().get(0);
				List<BacklogMapping> teamMappings = config.getTeamMappings();
				BacklogMapping backlogObj = new BacklogMapping();
				backlogObj.setTeamId(team.getId());
				backlogObj.setBacklogId(UUID.randomUUID().toString());
				if (!PropertyValidator.isValid(teamMappings)) {
					teamMappings = new ArrayList<>();
				}
				teamMappings.add(backlogObj);
				config.setTeamMappings(teamMappings);
				almConfigurationsRepository.save(config);
				responseJson.put("teamMapping", backlogObj);
			}
			responseJson.put("teamSequence", sessionBoard.getTeamSequence());
			if (PropertyValidator.isValid(team)) {
				responseJson.put("success", true);
				responseJson.put("team", team);
				AuditLog auditLogObject = new AuditLog(sessionBoardId, "TEAM_ADD", null);
				auditLogObject.setEventText("Existing Team " + team.getTitle() + " added");
				auditLogRepository.save(auditLogObject);
			}

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/team/delete")
	public ResponseEntity<Object> deleteTeam(@RequestBody String payload){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		
		Gson g = new Gson(); 
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

		String teamId = (String)reqbody.get("teamId");	

		//delete team
		String sessionBoardId = (String)reqbody.get("sessionBoardId");	

		if(PropertyValidator.isValid(sessionBoardId)) {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			AlmConfigurations configurations = null;
			if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				configurations = sessionBoard.getSession().getAlmConfigurations().get(0);
				List<BacklogMapping> teamMappings = configurations.getTeamMappings();
				if(PropertyValidator.isValid(teamMappings)) {
					final int teamMappingsLength = teamMappings.size();						
					for(int i = 0 ; i < teamMappingsLength ; i++) {
						if(teamMappings.get(i).getTeamId().equals(teamId)) {
							teamMappings.remove(i);
							break;
						}
					}
					if(teamMappings.size() == 0) {
						configurations.setTeamMappings(null);
					}
					else {
						configurations.setTeamMappings(teamMappings);
					}
				}
			}
			TeamSprintDependencyLimitRepository.deleteBySessionIdAndTeamId(sessionBoard.getSession().getId(), teamId);
			List<TeamContainer> teamContainersToBeDeleted = teamContainerRepository.findByTeamAndContainerIn(new Team(teamId), sessionBoard.getContainers());
			if(PropertyValidator.isValid(teamContainersToBeDeleted)) {
				List<Item> items = itemRepository.findByTeamContainersIn(teamContainersToBeDeleted);
				if(PropertyValidator.isValid(items)) {
					for(Item item : items) {
						List<TeamContainer> deletedTCs = new ArrayList<>();
						for(TeamContainer tc : item.getTeamContainers()) {
							TeamContainer deletedTC = teamContainersToBeDeleted.stream().filter(lt -> lt.getId().equals(tc.getId())).findAny().orElse(null);
							if(PropertyValidator.isValid(deletedTC)) {
								deletedTCs.add(deletedTC);
							}
						}
						item.getTeamContainers().removeAll(deletedTCs);
					}
					itemRepository.save(items);
				}
				teamContainerRepository.delete(teamContainersToBeDeleted);

				List<String> teamContainerIds = new ArrayList<>();
				teamContainersToBeDeleted.forEach((teamContainer) -> {
					teamContainerIds.add(teamContainer.getId());
				});

				//get teamContainerLinks and based on them find the items which needs to be updated
				List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);					
				if(PropertyValidator.isValid(itemLinks)) {
					items = itemRepository.findByItemLinksIn(itemLinks);
					if(PropertyValidator.isValid(items)) {
						for(int i = 0 ; i < items.size() ; i++ ) {
							final List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
							List<ItemLink> deletedItemLinks = savedItemLinks;
							for(int j = 0 ; j < savedItemLinks.size() ; j++) {
								final int tcIndex = j;
								ItemLink it = itemLinks.stream().filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId())).findAny().orElse(null);
								if(PropertyValidator.isValid(it)) {
									deletedItemLinks.remove(j);
									// the same list shrank, so look at this index again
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
			itemSyncMapperRepository.deleteBySessionBoardAndTeam(sessionBoard,new Team(teamId));
			int index = sessionBoard.getTeams().indexOf(new Team(teamId));

			Team team = null;
			if(index > -1) {
				team= sessionBoard.getTeams().remove(index);
			}

			if(PropertyValidator.isValid(sessionBoard.getTeamSequence()) && ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId) > -1) {
				sessionBoard.setTeamSequence(ArrayUtils.remove(sessionBoard.getTeamSequence(), ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId)));
			}
			if(sessionBoard.getSession().getAlmEnabled()) {
				almConfigurationsRepository.save(sessionBoard.getSession().getAlmConfigurations());	
			}
			sessionBoardRepository.save(sessionBoard);
			responseJson.put("teamSequence", sessionBoard.getTeamSequence());


			List<Risk> riskLinkToBeDeleted=riskRepository.findAll();
			for (Risk risk : riskLinkToBeDeleted) {
				boolean found = false;
				List<BoardTeam> boardTeams=risk.getBoardTeams();
				if(boardTeams!=null){
					Iterator<BoardTeam> itr = boardTeams.iterator();
					while (itr.hasNext()) {
						BoardTeam bT = itr.next();
						if(bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bT.getTeamId().equalsIgnoreCase(teamId) ){
							itr.remove();
							found = true;
						}
					}
					if(found) {
						riskRepository.save(risk);
					}
				}
			}

			if(PropertyValidator.isValid(team)) {
				AuditLog auditLogObject = new AuditLog(sessionBoardId,"TEAM_REMOVED",null);
				auditLogObject.setEventText("Team "+team.getTitle()+" removed"); 
				auditLogRepository.save(auditLogObject);
			}
			piJourneyBoardService.updateTeamBreakoutOnTeamRemove(sessionBoard.getSession().getId(), teamId);
		}

		responseJson.put("teamId", teamId);
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	public ResponseEntity<Object> deleteTeamold(@RequestBody String payload){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		
		Gson g = new Gson(); 
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

		String almConfigId = (String)reqbody.get("almConfigId");
		String teamId = (String)reqbody.get("teamId");
		String teamContainersJson = (String)reqbody.get("teamContainers");
		String sessionBoardId = (String)reqbody.get("sessionBoardId");

		ObjectMapper map = new ObjectMapper();

		List<ItemSyncMapper> itemSyncMappers = null;

		try {
			itemSyncMappers = map.readValue(teamContainersJson,map.getTypeFactory().constructCollectionType(List.class, ItemSyncMapper.class));
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}


		new TypeToken<Collection<ItemSyncMapper>>() {};


		AlmConfigurations configurations = almConfigurationsRepository.findOne(almConfigId);

		List<BacklogMapping> teamMappings = configurations.getTeamMappings();
		if(PropertyValidator.isValid(teamMappings)) {
			for(int i = 0 ; i < teamMappings.size() ; i++) {
				if(teamMappings.get(i).getTeamId().equals(teamId)) {
					teamMappings.remove(i);
					break;
				}
			}
			if(teamMappings.size() == 0) {
				configurations.setTeamMappings(null);
			}
			else {
				configurations.setTeamMappings(teamMappings);
			}
		}
		almConfigurationsRepository.save(configurations);

		if(PropertyValidator.isValid(sessionBoardId)) {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			List<Team> teams = sessionBoard.getTeams();
			if(PropertyValidator.isValid(teams)) {
				for(int i = 0 ; i < teams.size() ; i++) {
					if(teams.get(i).getId().equals(teamId)) {
						teams.remove(i);
					}
				}
				sessionBoard.setTeams(teams);
				sessionBoardRepository.save(sessionBoard);
			}
		}

		List<TeamContainer> teamContainers = teamContainerRepository.findByTeam_Id(teamId);
		if(PropertyValidator.isValid(teamContainers)) {
			List<Item> items = itemRepository.findByTeamContainersIn(teamContainers);
			if(PropertyValidator.isValid(items)) {
				for(int i = 0 ; i < items.size() ; i++) {
					List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();

					List<TeamContainer> newItemTeamContainers = itemTeamContainers;

					for(int j = 0 ; j < itemTeamContainers.size() ; j++) {
						final int tcIndex = j;
						TeamContainer tc = teamContainers.stream().filter(lt -> lt.getId().equals(itemTeamContainers.get(tcIndex).getId())).findAny().orElse(null);
						if(PropertyValidator.isValid(tc)) {
							newItemTeamContainers.remove(j);
							teamContainers.remove(tc);
						}
					}
					items.get(i).setTeamContainers(newItemTeamContainers);
				}
				itemRepository.save(items);
			}
			teamContainerRepository.save(teamContainers);
		}

		if(PropertyValidator.isValid(itemSyncMappers)) {
			itemSyncMapperRepository.delete(itemSyncMappers);
		}

		responseJson.put("teamId", teamId);
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/container/save")
	public ResponseEntity<Object> saveContainer(@RequestBody String payload){

HashMap<String, Object> responseJson = new HashMap<String, Object>();
responseJson.put("success", false);
		
		try {
		if(PropertyValidator.isValid(payload)) {
			JSONObject jObj = new JSONObject(payload);
				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(jObj.getString("container"), Container.class);
				Container savedContainer= null;								
				if(PropertyValidator.isValid(container.getId())){
					savedContainer = containerRepository.findOne(container.getId());
					boolean titleUpdated=false;
					boolean anyAction = jObj.has("action");
					if(anyAction) {
						if("sequnce".equals(jObj.get("action")) && PropertyValidator.isValid(container.getSequence())) {
							savedContainer.setSequence(container.getSequence());
						}
					} else {
						if(PropertyValidator.isValid(container.getTitle()) && !(container.getTitle().equals(savedContainer.getTitle()))){
							savedContainer.setTitle(container.getTitle());
							titleUpdated=true;
						}
						if(PropertyValidator.isValid(container.getLabel())){
							savedContainer.setLabel(container.getLabel());
						}
						savedContainer.setStartDate(container.getStartDate());					
						savedContainer.setEndDate(container.getEndDate());
						if(PropertyValidator.isValid(container.getSequence())) {
							savedContainer.setSequence(container.getSequence());
						}
					}

					String sessionBoardId = jObj.getString("sessionBoardId");
					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);	
					savedContainer=containerRepository.save(savedContainer);
					
					boolean titleUpdatedFlag=titleUpdated;
					
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if(titleUpdatedFlag){
								List<Risk> riskLinkToBeUpdated = riskRepository.findByBoardSprintsSprintId(container.getId());

								if(PropertyValidator.isValid(riskLinkToBeUpdated)) {
									for (Risk risk : riskLinkToBeUpdated) {
										List<BoardSprints> boardSprint = risk.getBoardSprints();
										if(boardSprint!=null) {
											for (BoardSprints bS : boardSprint) {
												if(bS.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bS.getSprintId().equalsIgnoreCase(container.getId())) {
													bS.setSprintTitle(container.getTitle());
												}										
											}
										}
									}
									riskRepository.save(riskLinkToBeUpdated); 
								}

							}
						}
					});
					t.start();

				} else {
					
					savedContainer=containerRepository.save(container);
					String sessionBoardId = jObj.getString("sessionBoardId");
					if(PropertyValidator.isValid(sessionBoardId)) {	
						SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);					
						List<Container> containers = sessionBoard.getContainers();
						if(!PropertyValidator.isValid(containers)) {
							containers = new ArrayList<Container>();							
						}
						containers.add(savedContainer);
						sessionBoard.setContainers(containers);
						sessionBoardRepository.save(sessionBoard);
						almSyncService.updateTeamSprintDependencyOnAddContainer(sessionBoard, savedContainer);
						piJourneyBoardService.updateTeamCapacityOnAddSprint(sessionBoard, savedContainer);
					}
					
					responseJson.put("newContainer", true);
					AuditLog auditLogObject = new AuditLog(sessionBoardId,"CONTAINER_ADD",null);
					auditLogObject.setEventText("Sprint "+savedContainer.getTitle()+" added"); 
					auditLogRepository.save(auditLogObject);
					
				}	
				if(PropertyValidator.isValid(savedContainer)) {
					responseJson.put("success", true);
					responseJson.put("data", savedContainer);
				}
			}
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping("/container/delete")
	public ResponseEntity<Object> deleteContainer(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		try {
			if (PropertyValidator.isValid(payload)) {
				JSONObject jObj = new JSONObject(payload);
				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(jObj.getString("container"), Container.class);
				if (PropertyValidator.isValid(container.getId())) {
					String sessionBoardId = jObj.getString("sessionBoardId");
					if (PropertyValidator.isValid(sessionBoardId)) {
						SessionBoard sessionBoard = this.sessionBoardRepository.findOne(sessionBoardId);
						List<Container> containers = sessionBoard.getContainers();

						if (PropertyValidator.isValid(containers)) {
							int index = containers.indexOf(container);
							if (index > -1) {
								container = containers.remove(index);
							}
							sessionBoard.setContainers(containers);
							this.sessionBoardRepository.save(sessionBoard);

							// remove containers from risks
							List<Risk> riskLinkToBeDeleted = this.riskRepository.findAll();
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
										this.riskRepository.save(risk);
									}
								}
							}
							List<TeamContainer> teamContainers = this.teamContainerRepository
									.findByContainer_Id(container.getId());
							if (PropertyValidator.isValid(teamContainers)) {

								// Removed deleted teamContainers from item
								List<Item> items = this.itemRepository.findByTeamContainersIn(teamContainers);
								if (PropertyValidator.isValid(items)) {
									for (int i = 0; i < items.size(); i++) {

										List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();
										List<TeamContainer> newItemTeamContainers = itemTeamContainers;

										for (int j = 0; j < itemTeamContainers.size(); j++) {

											final int tcIndex = j;
											final TeamContainer tc = teamContainers.stream().filter(
													lt -> lt.getId().equals((itemTeamContainers.get(tcIndex)).getId()))
													.findAny().orElse(null);

											if (PropertyValidator.isValid(tc)) {
												newItemTeamContainers.remove(j);
												j--;
											}
										}

										items.get(i).setTeamContainers(newItemTeamContainers);
									}
									this.itemRepository.save(items);
								}

								List<String> teamContainerIds = new ArrayList<>();
								teamContainers.forEach(teamContainer -> {
									teamContainerIds.add(teamContainer.getId());
								});

								// Removed deleted itemlinks from item
								List<ItemLink> itemLinks = this.itemLinkRepository
										.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds,
												teamContainerIds);
								if (PropertyValidator.isValid(itemLinks)) {
									items = this.itemRepository.findByItemLinksIn(itemLinks);
									if (PropertyValidator.isValid(items)) {
										for (int i = 0; i < items.size(); i++) {

											List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
											List<ItemLink> deletedItemLinks = savedItemLinks;

											for (int j = 0; j < savedItemLinks.size(); j++) {

												final int tcIndex = j;
												final ItemLink it = itemLinks.stream().filter(
														lt -> lt.getId().equals((savedItemLinks.get(tcIndex)).getId()))
														.findAny().orElse(null);

												if (PropertyValidator.isValid(it)) {
													deletedItemLinks.remove(j);
													j--;
												}
											}

											items.get(i).setItemLinks(deletedItemLinks);
										}
										this.itemRepository.save(items);
									}
									KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
								}

								this.teamContainerRepository.delete(teamContainers);
							}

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

							this.containerRepository.delete(container.getId());
							this.itemSyncMapperRepository.deleteBySessionBoardAndContainer(sessionBoard, container);
							this.TeamSprintDependencyLimitRepository
									.deleteBySessionIdAndSprintId(sessionBoard.getSession().getId(), container.getId());

							responseJson.put("success", true);
							responseJson.put("data", container);

							AuditLog auditLogObject = new AuditLog(sessionBoardId, "CONTAINER_DEL", null);
							auditLogObject.setEventText("Sprint " + (container.getTitle() == null ? "" : container.getTitle()) + " removed");
							this.auditLogRepository.save(auditLogObject);

						}
					}
				}
			}
		} catch (Exception e) {
			// Exception while processing
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	public ResponseEntity<Object> deleteContainerOLD(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		try {
			if (PropertyValidator.isValid(payload)) {

				JSONObject jObj = new JSONObject(payload);

				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(jObj.getString("container"), Container.class);
				if (PropertyValidator.isValid(container.getId())) {
					String sessionBoardId = jObj.getString("sessionBoardId");
					if (PropertyValidator.isValid(sessionBoardId)) {
						List<ItemSyncMapper> itemSyncMappers = null;
						String teamContainersJson = jObj.getString("teamContainers");
						itemSyncMappers = mapper.readValue(teamContainersJson,
								mapper.getTypeFactory().constructCollectionType(List.class, ItemSyncMapper.class));

						SessionBoard sessionBoard = this.sessionBoardRepository.findOne(sessionBoardId);
						List<Container> containers = sessionBoard.getContainers();
						if (PropertyValidator.isValid(containers)) {
							for (int i = 0; i < containers.size(); i++) {
								if (containers.get(i).getId().equals(container.getId())) {
									containers.remove(i);
								}
							}
							sessionBoard.setContainers(containers);
							this.sessionBoardRepository.save(sessionBoard);

							List<TeamContainer> teamContainers = this.teamContainerRepository
									.findByContainer_Id(container.getId());
							if (PropertyValidator.isValid(teamContainers)) {
								// Removed deleted teamContainers from item
								List<Item> items = this.itemRepository.findByTeamContainersIn(teamContainers);
								if (PropertyValidator.isValid(items)) {
									for (int i = 0; i < items.size(); i++) {

										List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();
										List<TeamContainer> newItemTeamContainers = itemTeamContainers;

										for (int j = 0; j < itemTeamContainers.size(); j++) {

											final int tcIndex = j;
											final TeamContainer tc = teamContainers.stream().filter(
													lt -> lt.getId().equals((itemTeamContainers.get(tcIndex)).getId()))
													.findAny().orElse(null);

											if (PropertyValidator.isValid(tc)) {
												newItemTeamContainers.remove(j);
												teamContainers.remove(tc);
											}
										}

										items.get(i).setTeamContainers(newItemTeamContainers);
									}
									this.itemRepository.save(items);
								}
								this.teamContainerRepository.save(teamContainers);
							}
							this.containerRepository.delete(container.getId());
							if (PropertyValidator.isValid(itemSyncMappers)) {
								this.itemSyncMapperRepository.delete(itemSyncMappers);
							}

							responseJson.put("success", true);
							responseJson.put("data", container);
						}
					}
				}
			}
		} catch (Exception e) {
			// Exception while processing
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/filtersOnly", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraFilters(@RequestBody String request) {
		try {
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
			HashMap<String, Object> data = new HashMap<String, Object>();
			String almAccId = (String) reqbody.get("almAccountId");
			String searchText = (String) reqbody.get("searchText");
			String searchType = (String) reqbody.get("searchType"); // id strategy for Jira Filter Id
			double startAtValue = 0;
			if (reqbody.get("startAt") != null) {
				startAtValue = ((double) reqbody.get("startAt"));
			}
			int startAt = (int) Math.round(startAtValue);
			
			if (almAccId != null) {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				if (PropertyValidator.isValid(almAcc)) {
					try {
						if("id".equals(searchType)) {
							JiraFilter filter = almSyncService.retrieveJiraFilter(searchText, almAcc);
							List<JiraFilter> filters = new ArrayList<>();
							if(PropertyValidator.isValid(filter)) {
								filters.add(filter);
							}
							data.put("filters", filters);
							data.put("totalCount", filters.size());
						}else {
							Map<String, Object> filtersMap = aLMSyncService.retrievePaginatedJiraFilterList(almAcc, searchText, startAt);
							data.put("filters", filtersMap.get("filters"));		
							data.put("favourite", filtersMap.get("favourite"));
							data.put("totalCount", filtersMap.get("totalCount"));
						}
					}catch (Exception e) {
						String err = StringUtils.getTraceString(e);
						LOGGER.error("Error While fetching paginated Jira filters" + err);
						if (e instanceof BradevanJiraException) {
							BradevanJiraException vjr = (BradevanJiraException) e;
							AlmError almerr = new AlmError();
							almerr.setAlmErrorMessage(vjr.getCode() == 504 ? "504 Gateway Time-out" : vjr.getMessage());
							almerr.setHttpErrorCode(vjr.getCode());
							throw new BradevanJiraException(vjr.getCode(), vjr.getMessage(), almerr);
						}
					}
					
				}
			}
			return new ResponseEntity(data, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(Arrays.toString(e.getStackTrace()));
			return new ResponseEntity(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/fetchJiraProjectsnBords", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraProjectnBoardList(@RequestBody String requestStr) {
		Gson gson = new Gson();
		Map<String, Object> jiraApiRespoonse = new HashMap<>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = gson.fromJson(requestStr, T.getType());
		String almAccId = (String) reqbody.get("almAccountId");
		String fetchType = (String) reqbody.get("fetchType");
		String itemName = reqbody.get("searchtext") != null ? (String) reqbody.get("searchtext") : "";
		double startAtValue = 0;
		if (reqbody.get("startAt") != null) {
			startAtValue = ((double) reqbody.get("startAt"));
		}
		int startAt = (int) Math.round(startAtValue);
		
		if (almAccId != null) {
			try {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				if (PropertyValidator.isValid(almAcc)) {
					if (fetchType.equals("projects")) {
						jiraApiRespoonse = aLMSyncService.retrieveJiraPaginatedProjects(almAcc,itemName,startAt);
					} else if (fetchType.equals("boards")) {
						jiraApiRespoonse = aLMSyncService.retrievePaginatedJiraBoardList(almAcc, itemName, startAt);
					}
				}
			} catch (Exception e) {
				String err = StringUtils.getTraceString(e);
				LOGGER.error(err);
				if (e instanceof BradevanJiraException) {
					jiraApiRespoonse.put("kendisError", ((BradevanJiraException) e).getAlmError());
				} else {
					jiraApiRespoonse.put("kendisError", e);
				}
			}
		}
		return new ResponseEntity(jiraApiRespoonse, HttpStatus.OK);
	}

	@RequestMapping(value = "/filtersWithMeta", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraFiltersWithMeta(@RequestBody String requestStr) {
		try {
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = gson.fromJson(requestStr, T.getType());
			String almAccId = (String) reqbody.get("almAccountId");
			String requestId = (String) reqbody.get("requestId");
			String metaMap = (String) reqbody.get("metaMap");
			boolean jobStarted = false;
			if (almAccId != null) {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

				if (PropertyValidator.isValid(almAcc)) {
					(new Thread(new Runnable() {
						public void run() {
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("push", "Self");
							data.put("type", "Board");
							data.put("metaMap", metaMap);
							String err = "";
							try {
								boolean fetchBoards = false, skipFilters = false;
								if (reqbody.get("boards") != null) {
									fetchBoards = true;
								}
								if (reqbody.get("skipFilters") != null) {
									skipFilters = true;
								}
								if (!skipFilters) {
									Map<String, Object> filtersMap = aLMSyncService.retrieveJiraFilterList(almAcc);
									data.put("filters", filtersMap.get("filters"));
									data.put("favourite", filtersMap.get("favourite"));
								}
								if (fetchBoards) {
									data.put("boards", aLMSyncService.retrieveJiraBoardList(almAcc));
								} else {
									// Fetch projects by project keys when given
									if (reqbody.containsKey("projectsKeys")) {
										Set<String> projectKeys = new HashSet<String>((List<String>) reqbody.get("projectsKeys"));
										data.put("projects", aLMSyncService.retrieveJiraProjectsByKeys(almAcc, projectKeys));
									} else {
										data.put("projects", aLMSyncService.retrieveJiraProjectList(almAcc));
									}
								}
								if (PropertyValidator.isValid(reqbody.get("links"))) {
									data.put("itemLinks", aLMSyncService.retrieveJiraIssueLinkTypesList(almAcc, false));
								}
							} catch (BradevanJiraException vJe) {
								err = StringUtils.getTraceString(vJe);
								LOGGER.error(err);
								data.put("kendisError", vJe);
							} catch (Exception e) {
								err = StringUtils.getTraceString(e);
								LOGGER.error(err);
								data.put("kendisError", e);
							}
							try {
								pushResponseRepository.save(new PushResponse(requestId, data, true));
							} catch (Exception e) {
								pushResponseRepository.save(new PushResponse(requestId, new Gson().toJson(data), true));
							}

						}
					})).start();
					jobStarted = true;
				}
			}
			if (!jobStarted) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("push", "Self");
				data.put("type", "Board");
				data.put("metaMap", metaMap);
				pushResponseRepository.save(new PushResponse(requestId, gson.toJson(data), true));
			}
			return new ResponseEntity(new HashMap<String, Object>(), HttpStatus.OK);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			return new ResponseEntity(err, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * 
	 * @Api {post} /plan/get/jiraMeta Get Jira Meta Data
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName GetJiraMeta 
	 * @ApiSampleRequest /plan/get/jiraMeta
	 *
	 * @ApiParam {String} sessionId current session id
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * 
 	 * @ApiSuccess {Object} session session object
	 * 
	 */
	@RequestMapping(value = "/get/jiraMeta", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> getJiraMeta(@RequestBody String requestStr) {
		Gson g = new Gson();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
		Gson gsonObj =  new Gson();
		String sessionId = (String)reqbody.get("sessionId");
		String almConfigId = (String)reqbody.get("almConfigId");
		List<String> projectKeys = new ArrayList<String>();
		List<JiraProjectIssueTypes> jiraProjectIssueTypes = null;
		Session session = sessionRepository.findOne(sessionId);
		AlmConfigurations almConfig = almConfigurationsRepository.findOne(almConfigId);
		if(PropertyValidator.isValid(session)){	
			if(PropertyValidator.isValid(almConfig.getFeatureMappings())){
				for(BacklogMapping projectLinkMapping : almConfig.getFeatureMappings()){
					if(PropertyValidator.isValid(projectLinkMapping.getProjectKey()) && !projectKeys.contains(projectLinkMapping.getProjectKey()))
						projectKeys.add(projectLinkMapping.getProjectKey());
				}
			}
			if(PropertyValidator.isValid(almConfig.getTeamMappings())){
				for(BacklogMapping projectLinkMapping : almConfig.getTeamMappings() ){
					if(PropertyValidator.isValid(projectLinkMapping.getProjectKey()) && !projectKeys.contains(projectLinkMapping.getProjectKey()))
						projectKeys.add(projectLinkMapping.getProjectKey());
				}
			}
		}
		fetchJiraIssueTypes(almConfig.getAlmAccount().getId(), projectKeys, responseJson);
		responseJson.put("session", session);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	/**
	 * 
	 * @Api {POST} /plan/getJiraStatuses get jira status
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName GetJiraStatuses 
	 * @ApiSampleRequest /plan/getJiraStatuses
	 *
	 * @ApiParam {String} projKey jira project key.
	 * @ApiParam {String} sessionId session Id 
	 * 
	 * @ApiSuccess {Object[]} Object Status list
	 * 
	 */
	@RequestMapping(value = "/getJiraStatuses", method = RequestMethod.POST)
	public List<Status> getJiraStatuses(@RequestBody String requestStr) {
		Gson g = new Gson();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
		Gson gsonObj =  new Gson();
		String sessionId = (String)reqbody.get("sessionId");
		String projKey = (String)reqbody.get("projKey");
		return statusRepository.findByJiraProjKeyAndSessionId(projKey, sessionId);
	}

	/**
	 * 
	 * @Api {POST} /plan/filter/save Save jira filter
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName SaveFilter
	 * @ApiSampleRequest /plan/filter/save
	 * 
	 * @ApiParam {JiraFilter} filter jira filter
	 * @ApiParam {List} linkMappings link backlog mapping 
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * 
	 * @ApiSuccess {Object} responseJson  
	 * 
	 */
	@RequestMapping(value = "/filter/save", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> saveFilter(@RequestBody String requestStr) throws Exception {
		Gson g = new Gson();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
		Gson gson =  new Gson();
		String filterJson = (String)reqbody.get("filter");
		String almConfigId = (String)reqbody.get("almConfigId");
		String sessionBoardId = (String)reqbody.get("boardId");
		String sessionId = (String)reqbody.get("sessionId");
		String linkMappingJson = (String)reqbody.get("linkMappings");
		String syncId = (String)reqbody.get("syncId");
		JiraFilter filter = null;
	    ObjectMapper map = new ObjectMapper();
	    try {
	    	filter = map.readValue(filterJson, JiraFilter.class);		
	    } catch (JsonParseException e1) {
		} catch (JsonMappingException e1) {
		} catch (IOException e1) {}
		
		try {
			TypeToken<Collection<BacklogMappingLinks>> P = new TypeToken<Collection<BacklogMappingLinks>>() {};
			Collection<BacklogMappingLinks> linkMappings = gson.fromJson(linkMappingJson, P.getType());
			AlmConfigurations almConfig = almConfigurationsRepository.findOne(almConfigId);
			List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
			if(!PropertyValidator.isValid(featureFilters)){
				featureFilters = new ArrayList<JiraFilter>();
			}
			if(!PropertyValidator.isValid(almConfig.getFeatureMappings()))
				almConfig.setFeatureMappings(new ArrayList<BacklogMapping>());
			if(PropertyValidator.isValid(filter)){
				filter.setFilterFetchedBy(JiraUtils.getProfileAlmUser(almConfig.getAlmAccount()));
				for(JiraFilter jiraFilter:featureFilters){
					if(filter.getId()!=null && filter.getId().equals(jiraFilter.getId())){
						throw new KendisException("JiraFilter", "This filter is already saved"); 
					}
				}
				featureFilters.add(filter);
			}
			almConfig.setFeatureFilter(featureFilters);
		    List<String> projectKeys = new ArrayList<String>();
		    for( BacklogMappingLinks backlogMappingLinks:linkMappings ){
			    boolean mappingFound = false;
			    for( BacklogMapping projectLinkMapping : almConfig.getFeatureMappings() ){
			    	if( backlogMappingLinks.getProjectKey().equals(projectLinkMapping.getProjectKey() ) ){
			    		mappingFound = true;
			    		break;
			    	}
			    }
			    if( !mappingFound )
			    	projectKeys.add(backlogMappingLinks.getProjectKey());
		    }
			if(PropertyValidator.isValid(projectKeys))
				almSyncService.retrieveJiraProjectFields(almConfig.getAlmAccount(), String.join(",", projectKeys), true, false);

			almConfig.addInFeatureMappings(linkMappings);
		    almConfigurationsRepository.save(almConfig);
		    
			// call the retrieve fn
			almSyncService.retrieveDataAgainstJiraFilter2(filter, almConfigId,new ArrayList<>(linkMappings), sessionBoardId, syncId, sessionId, null, false, false, false, false, null);
			
			filter.setLastSyncDate(new Date());
			almConfig.addInFeatureMappings(linkMappings);
		    almConfigurationsRepository.save(almConfig);
		    userService.setOnboardingMeta("Get_Features_from_Jira", true);
			
			if(PropertyValidator.isValid(filter)) {
				AuditLog auditLogObject = new AuditLog(sessionBoardId, "FILTER_ADD", null);
				JSONObject auditResource = new JSONObject();
				auditResource.put("name", filter.getName());
				auditResource.put("jiraId", filter.getId());
				auditLogObject.setAuditResource(auditResource.toString());
				auditLogRepository.save(auditLogObject);
			}
			
			} catch(BradevanJiraException vJe){
				responseJson.put("kendisError", vJe.getAlmError() );
			} catch(Exception vJe){
				responseJson.put("kendisError", vJe);
			}
		KendisUtils.onResyncComplete(syncId, "/resync/feature", g.toJson(new HashMap<String,Object>()), false, null, sessionBoardId, pushResponseRepository);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	/**
	 * 
	 * @Api {POST} /plan/filter/delete delete jira filter
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName DeleteFilter
	 * @ApiSampleRequest /plan/filter/delete
	 * 
	 * @ApiParam {String} filterId jira filter ID
	 * @ApiParam {Boolean} deleteWithContent true/false - delete work content from bradevan
	 * @ApiParam {String} sessionBoardId session area ID
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * 
	 * @ApiSuccess {Object} responseJson  
	 * 
	 */
	@RequestMapping(value = "/filter/delete", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody String requestStr) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		try {
			Gson gson =  new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> reqbody = gson.fromJson(requestStr, T.getType());
			String filterId = (String)reqbody.get("filterId");
			String almConfigId = (String)reqbody.get("almConfigId");
			String sessionBoardId = (String)reqbody.get("sessionBoardId");
			Boolean deleteWithContent= (Boolean) reqbody.get("deleteWithContent");
			if(Boolean.TRUE.equals(deleteWithContent)) {//then delete the filter's features and their children
				List<Item> parentItems = itemRepository.findByJiraFilterAndSessionBoardsIdInAndType(filterId,sessionBoardId,Item.FEATURE);
				List<Item> deletedList = itemRepository.deleteByParentIn(parentItems);
				itemRepository.delete(parentItems);
				parentItems.addAll(deletedList);
				customRepositoryImpl.saveLogsForDeletedItems(parentItems);
			} else {
				customRepository.removeItemsJraFilterId(filterId,sessionBoardId);	
			}
			AlmConfigurations almConfig = almConfigurationsRepository.findOne(almConfigId);
			List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
			JiraFilter featureFilter = null;
			if(PropertyValidator.isValid(featureFilters)) {
				for(int i=0; i<featureFilters.size(); i++) {
					if(featureFilters.get(i).getId().equalsIgnoreCase(filterId)) {
						featureFilter = featureFilters.get(i);
						featureFilters.remove(i);
					}
				}
				almConfig.setFeatureFilter(featureFilters);
			}
			if(PropertyValidator.isValid(featureFilter)) {
				AuditLog auditLogObject = new AuditLog(sessionBoardId, "FILTER_REMOVED", null);
				JSONObject auditResource = new JSONObject();
				auditResource.put("name", featureFilter.getName());
				auditResource.put("jiraId", featureFilter.getId());
				auditLogObject.setAuditResource(auditResource.toString());
				auditLogRepository.save(auditLogObject);
			}
			almConfigurationsRepository.save(almConfig);
			responseJson.put("filterId", filterId);
			responseJson.put("success", true);
		} catch(Exception e){
			
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * 
	 * @Api {PUT} /plan/alm/save Link alm account
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName linkAlmAccounts
	 * @ApiSampleRequest /plan/alm/save
	 * 
	 * @ApiParam {String} almAccount jira alm account details
	 * @ApiParam {String} almAccount.url jira url
	 * @ApiParam {String} almAccount.username jira user name
	 * @ApiParam {String} almAccount.password jira password/api-token
	 * @ApiParam {Boolean} almAccount.isPatOn personal access token flag
	 * @ApiParam {String} almConfigId active ALM Configuration ID
	 * @ApiParam {String} sessionId active user session ID
	 *
	 * @ApiSuccess {Boolean} success true or false
	 * @ApiSuccess {Object} almConfiguration almConfiguration details
	 * @ApiSuccess {Object} tsfAlmConfiguration tfsAlmConfiguration details
	 * @ApiSuccess {String} jiraBaseUrl base url of jira
	 * 
	 */
	@RequestMapping(value = "/alm/save", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<Object> linkAlmAccounts(@RequestBody String payload){
        try{
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
        	responseJson.put("success", false);
        	if(PropertyValidator.isValid(payload)){
        		JSONObject jsonObj = new JSONObject(payload);
        		ObjectMapper mapper = new ObjectMapper();
        		AlmAccount almaccount = mapper.readValue(jsonObj.getString("almAccount"), AlmAccount.class);
        		String almConfigId = jsonObj.getString("almConfigId");
        		String sessionId = jsonObj.getString("sessionId");
        		Boolean isTFS;
        		if(PropertyValidator.isValid(almaccount.getType()) && almaccount.getType().equals("tfs")){
        			isTFS=true;
        		}else{
        			isTFS=false;
        		}
        		if(!PropertyValidator.isValid(almaccount.getId())){
        			 try{
	        			 HashMap<String,String> param = new HashMap<String, String>();
	        			 param.put("url", almaccount.getUrl());
	        			 param.put("username", almaccount.getUsername());
	        			 param.put("password", almaccount.getPassword());
	        			 if(Boolean.TRUE.equals(almaccount.getIsPatOn())) {
	        				 param.put("isPatOn", "true");
	        			 }
	        			if(!isTFS){
	        				param.put("useConnect", String.valueOf(almaccount.isUsingJiraConnect()));
	        				if(almaccount.isUsingJiraConnect()){
	        					param.put("atlassianHostDomainId", jsonObj.getString("atlassianHostDomainId"));
		        				param.put("jiraHostId", jsonObj.getString("jiraHostId"));
		        				param.put("jiraHostUrl", jsonObj.getString("jiraHostUrl"));
	        				}
	        				aLMSyncService.retrieveJiraFields(mapper.writeValueAsString(param));
	        			}
        			 }catch(BradevanJiraException vJe){
        					return new ResponseEntity<Object>(vJe.getAlmError(),HttpStatus.BAD_REQUEST);
        			 }
        			if( !isTFS){
        				HashMap<String, Object> savedAlmAccountMap = aLMSyncService.linkJiraAccount(almaccount);
            			AlmAccount saveAlmAccount = (AlmAccount) savedAlmAccountMap.get("almAccount");
            			almaccount = almAccountRepository.findOne(saveAlmAccount.getId());
                    }else{
                        almaccount = almAccountRepository.save(almaccount);
                    }        				
        		}
		        Session session = sessionRepository.findOne(sessionId);		        
		        AlmConfigurations almConfiguration = null;
		        TFSAlmConfigurations tsfAlmConfiguration = null;
		        List<AlmConfigurations> almConfigs=null;
		        if(!isTFS){
		        	almConfiguration = new AlmConfigurations();
			        almConfigs = session.getAlmConfigurations();
			        if(PropertyValidator.isValid(almConfigId)){
			        	almConfiguration = almConfigurationsRepository.findOne(almConfigId);
			        	if(PropertyValidator.isValid(almConfiguration)){
			        		almConfiguration.setAlmAccount(almaccount);
			        	}
			        	almConfiguration = almConfigurationsRepository.save(almConfiguration);
			        }else{				        
				        almConfiguration.setAlmAccount(almaccount);
				        almConfiguration = almConfigurationsRepository.save(almConfiguration);				        
			        }
			        if(PropertyValidator.isValid(almConfigs)){
			        	almConfigs.set(0, almConfiguration);
					}else{
						almConfigs = new ArrayList<AlmConfigurations>();
						almConfigs.add(almConfiguration);
					}
		        }else{
		        	tsfAlmConfiguration = new TFSAlmConfigurations();
		        	tsfAlmConfiguration.setAlmAccount(almaccount);
		        	tsfAlmConfiguration = tfsAlmConfigurationsRepository.save(tsfAlmConfiguration);
		        }
		        String jiraBaseUrl = almaccount.getUrl();
		        if(jiraBaseUrl.contains("/browse") && jiraBaseUrl.contains("browse")){
		        	session.setJiraBaseURL(jiraBaseUrl);
		        } else{
		        	session.setJiraBaseURL(jiraBaseUrl+"/browse");
		        }
		        
        		if(!isTFS){
        			session.setAlmConfigurations(almConfigs);
        			responseJson.put("almConfiguration", almConfiguration);
        		}
        		else{
        			responseJson.put("tsfAlmConfiguration", tsfAlmConfiguration);
        			session.setTfsAlmConfigurations(tsfAlmConfiguration);
        		}
        		session.setAlmEnabled(true);
        		sessionRepository.save(session);
				responseJson.put("success", true);
		        responseJson.put("jiraBaseUrl", jiraBaseUrl);	
		        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        	}        	
		} catch(BradevanJiraException vJe){
			return new ResponseEntity<Object>(vJe.getAlmError(),HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonMappingException e) {
			LOGGER.error(StringUtils.getTraceString(e));		
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
        AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
    	almerr.setHttpErrorCode(400);
		return new ResponseEntity<Object>(almerr,HttpStatus.BAD_REQUEST);
	}

	/**
	 * 
	 * @Api {POST} /plan/syncsetting/save save sync setting
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName SaveSyncSetting
	 * @ApiSampleRequest /plan/syncsetting/save
	 * 
	 * @ApiParam {BacklogMapping} featureMapObj backlog mapping 
	 * @ApiParam {String} featureMapObj.projectKey project key 
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * @ApiParam {String} sessionId active user session ID
	 * 
	 * @ApiSuccess {Object} responseJson response object  
	 *
	 */
	@RequestMapping(value = "/syncsetting/save", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> saveSyncSetting(@RequestBody String requestStr) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
			String featureMappingStr = reqbody.get("featureMapObj").toString();
			String almConfigId = (String)reqbody.get("almConfigId");
			String sessionId = (String)reqbody.get("sessionId");
			BacklogMapping featureMappingObj = g.fromJson(featureMappingStr,BacklogMapping.class);
			AlmConfigurations almConfig = almConfigurationsRepository.findOne(almConfigId);
			List<BacklogMapping> featureMappings = almConfig.getFeatureMappings();
			ResyncParamsVO syncUitls = new ResyncParamsVO();
			Boolean edit = false;
			if(!PropertyValidator.isValid(featureMappings))
				featureMappings = new ArrayList<BacklogMapping>();
			for(int i=0; i<featureMappings.size(); i++){
				if(featureMappings.get(i).getBacklogId().equals(featureMappingObj.getBacklogId())){
					edit = true;
					featureMappings.remove(i);
					featureMappings.add(i, featureMappingObj);
				}
			}
			if(edit.equals(false)){
				featureMappings.add(featureMappingObj);
			}
			almConfig.setFeatureMappings(featureMappings);
			almConfigurationsRepository.save(almConfig);
			
			almSyncService.retrieveJiraProjectFields(almConfig.getAlmAccount(), featureMappingObj.getProjectKey(), true, false);
			List<String> projectKeys = new ArrayList<String>();
			projectKeys.add(featureMappingObj.getProjectKey());
			fetchJiraIssueTypes(almConfig.getAlmAccount().getId(), projectKeys, responseJson);
			responseJson.put("projectKey", featureMappingObj.getProjectKey());
			responseJson.put("featureMapping", featureMappingObj);				
			responseJson.put("success", true);
			if( !statusRepository.existsByJiraProjKeyAndSessionId(featureMappingObj.getProjectKey(), sessionId) ){ //fetch the statuses if not present 
				responseJson.put("statuses",syncUitls.retrieveAndConvertJiraStatuses(featureMappingObj.getProjectKey(), almConfig.getAlmAccount(), sessionId, null, false, importUtil, statusRepository) );
			}
		} catch(Exception e){
			LOGGER.error("saveSyncSetting failed with exeption");	
		}
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/syncsetting/delete", method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteSyncSetting(@RequestBody String requestStr){
		HashMap<String, Object> responseJson=new HashMap<>();
		responseJson.put("success", false);
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody= gson.fromJson(requestStr,type);
			
			
			String featureMappingId=(String) reqbody.get("featureMappingId");
			String almConfigId= (String) reqbody.get("almConfigId");
			AlmConfigurations almConfig=almConfigurationsRepository.findOne(almConfigId);
			List<BacklogMapping> featureMappings=almConfig.getFeatureMappings();
			for (int i=0;i<featureMappings.size();i++) {
				if(featureMappings.get(i).getBacklogId().equals(featureMappingId)) {
					featureMappings.remove(i);
				}
			}
			
			almConfig.setFeatureMappings(featureMappings);
			almConfigurationsRepository.save(almConfig);
			responseJson.put("featureMappingId", featureMappingId);
			responseJson.put("success", true);
		}catch (Exception e) {
			
		}

		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/save/jiralink")
	@ResponseBody
	public ResponseEntity<Object> saveJiraLink(@RequestBody String requestBody) {
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> requestMap = gson.fromJson(requestBody, type);
			String jiraLinkJson = (String) requestMap.get("jiraLink");
			String itemJson = (String) requestMap.get("item");

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			ItemJiraDependency dependency = mapper.readValue(jiraLinkJson,
					mapper.getTypeFactory().constructType(ItemJiraDependency.class));
			List<ItemJiraDependency> oldLink = itemJiraDependencyRepository.findByJiraDependencyIdAndSessionBoardId(dependency.getJiraDependencyId(),dependency.getSessionBoardId());
			ItemLink itemLink = null;

			if(PropertyValidator.isValid(oldLink)) {
				for(ItemJiraDependency link: oldLink) {
					almSyncService.setLinkMeta(link, dependency);					 
					if(dependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
						link.setResolvedOn(new Date());
					}
				}			 
				itemLink = (ItemLink) almSyncService.syncKendisAndAlmLink(oldLink.get(0));
				itemJiraDependencyRepository.save(oldLink);
			}

			HashMap<String, Object> response = new HashMap<>();
			response.put("jiraLink", oldLink);
			response.put("kendisLink", itemLink);
			HashMap<String, ArrayList<String>> dependencyStatusByJiraId = new HashMap<>();
			if(PropertyValidator.isValid(oldLink.get(0).getWfStatus())){
				ArrayList<String> ids = new ArrayList<>();
				ids.add(oldLink.get(0).getJiraDependencyId());
				if(oldLink.get(0).getWfStatus().getCategory().equalsIgnoreCase("Done")) {
					dependencyStatusByJiraId.put("Resolved", ids);
				}else {
					dependencyStatusByJiraId.put("Open", ids);
				}
			}

			/**
			 * sending webhook request to update link in other clients
			 */
			HashMap<String, Object> metaMap = new HashMap<>();
			JSONObject pushJson = new JSONObject();
			Item item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
			pushJson.put("isJira", true);
			pushJson.put("isWebhook", true);
			pushJson.put("type", item.getType());
			pushJson.put("id", item.getId());
			pushJson.put("boardId", dependency.getSessionBoardId());
			metaMap.put("event", "itemLinksUpdated");
			metaMap.put("boardId", dependency.getSessionBoardId());
			metaMap.put("boardid", dependency.getSessionBoardId());
			metaMap.put("isJira", Boolean.TRUE);
			try {
				pushJson.put("metaMap", gson.toJson(metaMap));
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			pushJson.put("jiraDependencyIds", gson.toJson(dependencyStatusByJiraId));
			pushJson.put("item", gson.toJson(item));
			Gson gson2 = new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT,
					context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
					.registerTypeAdapter(Date.class,
							(JsonSerializer<Date>) (date, type1, context) -> new JsonPrimitive(date.getTime()))
					.create();
			pushJson.put("jiraLink", gson2.toJson(oldLink.get(0)));
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			PushSender.sendMsg(cid, pushJson.toString());

			return new ResponseEntity<Object>(response, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/objective/{toggle}/{boardId}")
	@ResponseBody
	public ResponseEntity<Object> updateJiraNotifySetting(@PathVariable("toggle") String toggle,
			@PathVariable("boardId") String boardId){
		Session session=sessionRepository.findOne(boardId);
		session.setUseObjectives(Boolean.parseBoolean(toggle));
		sessionRepository.save(session);
		return new ResponseEntity<Object>(toggle,HttpStatus.OK);
	}

	@RequestMapping("/copyusers")
	public void dbSettlement() {
		
		Company company=new Company();
		company.setTenant("00000000-0000-0000-0000-000000000000");
		company.setName("examplecompany");
		company.setUrl("examplecompany");
		company.setUrlPrefix("examplecompany");
		company=companyRepository.save(company); 
		
		
		List<User> users=userRepository.findAll();
		for(User user:users) {
			UserCompany userCompany=new UserCompany();
			company.setId("5b7976f8e21b8469c2ec132b");
			userCompany.setCompany(company);
			userCompany.setIsActive(user.getIsActive());
			userCompany.setIsAdmin(user.getIsSuperAdmin());
			if(user.getIsAdmin() && user.getIsSuperAdmin()) {
				userCompany.setIsOwner(true);
			}
			String[] fullName=user.getFullName().split(" ");
			user.setFirstName(fullName[0]);
			if(fullName.length>1)
			user.setLastName(fullName[1]);
			user.setUserCompanies(new ArrayList<>());
			user.getUserCompanies().add(userCompany);
		}
		userRepository.save(users);
		
		List<AlmAccount> almAccounts=almAccountRepository.findAll();
		for(AlmAccount almAccount:almAccounts) {
			almAccount.setTenant(company.getTenant());
		}
		
		almAccountRepository.save(almAccounts);
		
	}

	public void markadmin() {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		User userObject=userRepository.findOne(user.getId());
		userObject.getUserCompanies().get(0).setIsAdmin(true);
		userRepository.save(userObject);
	}

	@RequestMapping("/baseurl")
	@ResponseBody
	public ResponseEntity<Object> setBaseUrl(@RequestParam String baseUrl){
		baseUrl=baseUrl.substring(0,baseUrl.lastIndexOf("/"));
		UserContextUtil.getUserContext().getCurrentCompany().setUrl(baseUrl);
		HashMap<String, Object> responseJson=new HashMap<String, Object>();
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/jirasearch")
	@ResponseBody
	public ResponseEntity<Object> jiraSearch(@RequestBody String requestPayload){
		HashMap<String, Object> responseJson=new HashMap<String, Object>();
		Gson gson = new Gson();
		Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
		HashMap<String, Object> reqbody= gson.fromJson(requestPayload,type);
		String url=(String) reqbody.get("url");	
		String queryStr=(String) reqbody.get("query");
		String almAccountId=(String) reqbody.get("almAccountId");
		String fieldKey=(String) reqbody.get("fieldKey");
		String fieldType=(String) reqbody.get("fieldType");
		String component=(String) reqbody.get("component");
		url+=queryStr;
		AlmAccount almAccount = AlmUtils.getALMAcount(almAccountId, almAccountRepository);
		try{
			String result = almSyncService.searchFromJira(url,almAccount);
			if(fieldKey.equals("reporter") || fieldKey.equals("assignee")) {
				Type listType = new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType();	
				ArrayList<HashMap<String,Object>> param  = gson.fromJson(result, listType);
				responseJson.put("result",param);
			}else {
				HashMap<String, Object> param = gson.fromJson(result, type);
				responseJson.put("result",param);
			}
		}catch(BradevanJiraException jiraException) {
			responseJson.put("kendisError", jiraException.getAlmError());
		}
		responseJson.put("fieldKey", fieldKey);
		responseJson.put("fieldType",fieldType);
		responseJson.put("component",component);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping("/jiraButtons/{boardId}")
	@ResponseBody
	public ResponseEntity<Object> savejiraButtons(@PathVariable("boardId") String boardId,
			@RequestBody HashMap<String,Boolean> jiraButtons){
		Session session=sessionRepository.findOne(boardId);
		session.setJiraButtons(jiraButtons);
		sessionRepository.save(session);
		return new ResponseEntity<Object>(jiraButtons,HttpStatus.OK);
	}

	@RequestMapping(value="/boardsyncstatus/{boardId}")
	@ResponseBody
	public ResponseEntity<Object> checkBoardSyncStatus(@PathVariable("boardId") String boardId){
		return new ResponseEntity<Object>(SystemVarsUtils.chkLockSync(boardId),HttpStatus.OK);
	}

	@RequestMapping(value="/deleteJiraDependency")
	@ResponseBody
	public ResponseEntity<Object> deleteJiraDependency(@RequestBody HashMap<String,String> requestBody){
		HashMap<String,Object> responseJson= new HashMap<String,Object>();
		String issueLinkId = requestBody.get("id");
		String jiraIssueLinkId = requestBody.get("jiraId");
		String sessionBoardId = requestBody.get("sessionBoardId");
		String itemId = requestBody.get("itemId");
		String syncId = requestBody.get("syncId");
		String almAccountId = requestBody.get("almAccountId");
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		List<Item> linkedItems = new ArrayList<Item>();
		List<String> depIds = new ArrayList<String>();
		List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByJiraDependencyIdAndSessionBoardId(jiraIssueLinkId,sessionBoardId);
		if(PropertyValidator.isValid(itemJiraDependencies)){
			for(ItemJiraDependency itemJiraDependency: itemJiraDependencies) {
				depIds.add(itemJiraDependency.getId());
			}
			if(PropertyValidator.isValid(depIds)) {
				linkedItems = itemRepository.findByJiraDependencies_IdIn(depIds);
				if(PropertyValidator.isValid(linkedItems)) {
					for(Item linkedItem : linkedItems){
						if(PropertyValidator.isValid(linkedItem.getJiraDependencies())) {
							linkedItem.getJiraDependencies().removeIf(dep-> depIds.contains(dep.getId()));
						}	
					}
					itemRepository.save(linkedItems);
					itemJiraDependencyRepository.delete(itemJiraDependencies);
				}
			}
		}
		/**
		 * Deleting Jira Link
		 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccountId,loggedInUser);

			}
		}).start();

		ObjectMapper mapper = new ObjectMapper();
		String itemsStr = null;
		try {
			itemsStr = mapper.writeValueAsString(linkedItems);
		} catch (JsonProcessingException e) {
			LOGGER.trace(" :: Failed to convert items to json ");
		}
		JSONObject pushJson = new JSONObject();
		HashMap<String, Object> metaMap = new HashMap<>();
		try {
			Gson gson = new Gson();
			pushJson.put("isJira", true);
			pushJson.put("isWebhook", true);
			pushJson.put("jiraId", jiraIssueLinkId);
			pushJson.put("jiraDependencyId",itemJiraDependencies.get(0).getId());
			pushJson.put("sourceItemId",itemJiraDependencies.get(0).getSourceItemId());
			pushJson.put("targetItemId",itemJiraDependencies.get(0).getTargetItemId());
			metaMap.put("event", "deleteJiraLink");
			metaMap.put("isJira", Boolean.TRUE);
			metaMap.put("syncId", syncId);
			metaMap.put("boardId", itemJiraDependencies.get(0).getSessionBoardId());
			pushJson.put("metaMap", gson.toJson(metaMap));
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		PushSender.sendMsg(cid, pushJson.toString());

		responseJson.put("id",issueLinkId);
		responseJson.put("itemId",itemId);
		responseJson.put("items",itemsStr);
		responseJson.put("success",true);
		responseJson.put("removedLinksIds",depIds);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/dashboard/getLinksLog/{sessionBoardId}",method=RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getLinksLog(@PathVariable("sessionBoardId") String sessionBoardId){

		HashMap<String, Object> responseJson = new HashMap<String,Object>();
		SessionBoard sessionBoard  = null;
		List<ItemLog> logs = itemLogRepository.findBySessionBoardAndItemTypeOrderByEventTimeAsc(sessionBoard,"ItemLink");
		responseJson.put("log", logs);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/old-links", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getUnLinkedDependencies(@RequestBody HashMap<String, Object> param) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			HashMap<String, Object> response = new HashMap<>();
			List<Boolean> archive = new ArrayList<>();

			archive.add(true);
			archive.add(false);

			String sessionBoardId = (String) param.get("sessionBoardId");
			List<String> sessionBoardIds = (List<String>) param.get("sessionBoardIds");
			List<String> ids = (List<String>) param.get("linkIds");
			Query query = new Query();
			query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
			query.addCriteria(Criteria.where("_id").not().in(KendisUtils.getListAsObjectIds(ids)));
			query.addCriteria(Criteria.where("archive").in(archive));
			DBCursor cursor = customRepositoryImpl.getMongoTemplate().getCollection("itemLink").find(query.getQueryObject());
			List<DBObject> links = cursor.toArray();
			HashMap<String, TeamContainer> tcMap = new HashMap<>();
			Set<String> tcIds = new HashSet<String>();
			Map<String, Boolean> idsMap = new HashMap<>();

			// get linked TC's team
			for (int i = 0; i < links.size(); i++) {
				String id = String.valueOf(links.get(i).get("_id"));
				links.get(i).put("id", id);
				DBRef wfStatusRef = (DBRef) links.get(i).get("wfStatus");
				DBRef reporterRef = (DBRef) links.get(i).get("reporter");
				DBRef responsibleRef = (DBRef) links.get(i).get("responsible");
				if (wfStatusRef != null) {
					links.get(i).put("wfStatus", String.valueOf(wfStatusRef.getId()));
				}
				if (reporterRef != null) {
					links.get(i).put("reporter", String.valueOf(reporterRef.getId()));
				}
				if (responsibleRef != null) {
					links.get(i).put("responsible", String.valueOf(responsibleRef.getId()));
				}

				tcIds.add((String) links.get(i).get("sourceTeamContainerId"));
				tcIds.add((String) links.get(i).get("targetTeamContainerId"));
				idsMap.put(id, true);

				ArrayList<String> conversationsIds = new ArrayList<String>();
				List<DBRef> conversationsRef = (List<DBRef>) links.get(i).get("conversations");
				List<DBRef> watcherListRef = (List<DBRef>) links.get(i).get("watcherList");
				List<Watcher> watchers = new ArrayList<Watcher>();
				if (PropertyValidator.isValid(conversationsRef)) {
					for (int j = 0; j < conversationsRef.size(); j++) {
						conversationsIds.add((String.valueOf(conversationsRef.get(j).getId())));
					}
					if (PropertyValidator.isValid(conversationsIds)) {
						List<Conversation> conv = (List<Conversation>) conversationRepository.findAll(conversationsIds);
						if(PropertyValidator.isValid(conv)){
							links.get(i).put("conversations", conv);
						}
					}
				}
				if (PropertyValidator.isValid(watcherListRef)) {
					for (int j = 0; j < watcherListRef.size(); j++) {
						watchers.add(new Watcher(String.valueOf(watcherListRef.get(j).getId())));
					}
					links.get(i).put("watcherList", watchers);
				}
			}
			List<String> tenants = new ArrayList<>();
			tenants.add(null);
			tenants.add(tenant);
			List<TeamContainer> tcs = teamContainerRepository.findByIdInAndTenantIn(tcIds,tenants);
			if (PropertyValidator.isValid(tcs)) {
				for (int i = 0; i < tcs.size(); i++) {
					tcMap.put(tcs.get(i).getId(), tcs.get(i));
				}
			}

			response.put("lostLinks", links);
			response.put("lostTCS", tcMap);
			response.put("idsMap", idsMap);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/recover/old-link")
	public void recoverUnLinkedDependency(@RequestBody  String itemLinkId){
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(new ObjectId(itemLinkId)));
		DBCursor cursor = customRepositoryImpl.getMongoTemplate().getCollection("itemLink").find(query.getQueryObject());
		if(cursor.size() > 0) {
			DBObject link = cursor.next();
			link.put("archive", false);
			customRepositoryImpl.getMongoTemplate().getCollection("itemLink").save(link);
		}
	}

	@RequestMapping(value = "/remove/old-link")
	@ResponseBody
	public ResponseEntity<Object> removeUnLinkedDependency(@RequestBody  String itemLinkId){
		//remove the item link with the given id
		WriteResult wr = customRepositoryImpl.getMongoTemplate().getCollection("itemLink").remove(new BasicDBObject("_id", new ObjectId(itemLinkId)));
		return new ResponseEntity<>(wr, HttpStatus.OK);
	}

    @RequestMapping(value = "/jira/{almAccountId}/issue/{jiraId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getJiraFields(@PathVariable("almAccountId") String almAccountId, @PathVariable("jiraId") String jiraId) {
        try {
        	AlmAccount almAccount = almAccountRepository.findById(almAccountId);
        	return new ResponseEntity<Object>(almSyncService.retrieveJiraIssueById(jiraId, almAccount), HttpStatus.OK);
        } catch(Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            HashMap<String,Object> responseJson = new HashMap<String,Object>();
            if(e instanceof BradevanJiraException) {
            	responseJson.put("kendisError", ((BradevanJiraException) e).getAlmError());	
            } else {
            	responseJson.put("kendisError", e);       
            }
            return new ResponseEntity<Object>(responseJson,HttpStatus.OK);  
        }
    }

    @RequestMapping(value = "/refresh", method = RequestMethod.POST)
    @Deprecated
	public void refreshBoard(@RequestBody HashMap<String, Object> param) {
    	Gson g = new Gson();
    	
		Boolean isReadOnly = Boolean.parseBoolean("" + param.get("isReadOnly"));
		String syncId = (String) param.get("syncId");
		String sessionBoardId = (String) param.get("sessionBoardId");
		
		Map<String, Object> filterResult = new HashMap<>();
		AlmAccount almAccount = null;
		HashMap<String, Object> pushDate = new HashMap<>();

		try {
			filterResult = almSyncService.refreshData(param);
			almAccount = (AlmAccount) filterResult.get("almAccount");
			filterResult.remove("almAccount");
			pushDate.put("ReFreshInfo", filterResult);
			
		} catch (BradevanJiraException vJe) {
			//sending failed push
			KendisUtils.onResyncError(syncId, "/refresh", vJe.getMessage(), sessionBoardId, pushResponseRepository);
			pushDate.put("hasError", true);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			pushDate.put("kendisError", err);
			KendisUtils.onResyncError(syncId, "/refresh", g.toJson(pushDate), sessionBoardId, pushResponseRepository);
			pushDate.put("hasError", true);
			
		}

		KendisUtils.onResyncComplete(syncId, "/filter/refresh", g.toJson(pushDate), isReadOnly, almAccount, sessionBoardId , pushResponseRepository);
	}

	@RequestMapping(value = "/enableViewers/{count}", method = RequestMethod.GET)
	public ResponseEntity<Object> enableViewerFeature(@PathVariable("count") String viewerCount){
		HashMap<String,Object> responseJson = new HashMap<>();
		String cid =  UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company = companyRepository.findById(cid);
		if(PropertyValidator.isValid(company) && PropertyValidator.isValid(viewerCount)) {
			company.setGuestEnabled(true);
			company.setGuestUserCount(Long.parseLong(viewerCount));
			companyRepository.save(company);
			responseJson.put("viewers", true);
			responseJson.put("viewerCount", viewerCount);
		}

		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/disableViewers", method = RequestMethod.GET)
	public ResponseEntity<Object> enableViewerFeature(){
		HashMap<String,Object> responseJson = new HashMap<>();
		String cid =  UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company = companyRepository.findById(cid);
		if(PropertyValidator.isValid(company)) {
			company.setGuestEnabled(false);
			company.setGuestUserCount(0L);
			companyRepository.save(company);
			responseJson.put("viewers", false);
			responseJson.put("viewerCount", 0);
		}

		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/get-jira-fields-for-sos/{almId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getJiraFieldsForSos(@PathVariable("almId") String almAccountId){
		HashMap<String,Object> responseJson = new HashMap<>();
		AlmAccount almAccount = AlmUtils.getALMAcount(almAccountId, almAccountRepository);
		responseJson.put("jiraFields",almSyncService.retrieveJiraFieldsJSON(almAccount,false));
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/get-jiraproject-issuetypes", method = RequestMethod.POST)
	public ResponseEntity<Object> getJiraProjectMetaForItem(@RequestBody HashMap<String,Object> requestBody){
		HashMap<String,Object> responseJson = new HashMap<>();
		String almAccountId = (String) requestBody.get("almAccountId");
		String itemId = (String) requestBody.get("itemId");
		Item item = itemRepository.findById(itemId);
		fetchItemJiraProject(almAccountId, item.getJiraProjectKey(), responseJson);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/flag-item", method = RequestMethod.POST)
	public ResponseEntity<Object> blockItems(@RequestBody Item inputItem)
	{
		HashMap<String, Object> responseJson = new HashMap<>();

		if(inputItem.getId() != null){
			final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy())
					.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
					.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> src == null ? null : new JsonPrimitive(src.getTime())).create();

			Item oldItem = itemRepository.findOne(inputItem.getId());
			Map<String, Object> meta = gsonExclusive.fromJson(inputItem.getMetaMap(), T.getType());
			savedItem = itemRepository.findOne(inputItem.getId());

			oldItem.setFlagged(inputItem.getFlagged());
			//merging jira custom fields
			if(PropertyValidator.isValid(inputItem.getJiraFieldMap())){
				List<ItemJiraFieldMap> fields = oldItem.getJiraFieldMap();
				if(!PropertyValidator.isValid(fields)) {
					fields = new ArrayList<>();
				}
				ItemJiraFieldMap oldField = null;
				//searching and replace flagged attribute in Jira's custom-field mapped to SOS flagged attribute
				String key = inputItem.getJiraFieldMap().get(0).getKey();
				for(int i=0; i<fields.size(); i++){
					if(fields.get(i).getKey().equals(key)){
						//deleting and saving it for undo
						oldField = fields.remove(i);
						break;
					}
				}
				if(Boolean.TRUE.equals(inputItem.getFlagged())){
					fields.add(inputItem.getJiraFieldMap().get(0));
				}
				else if(oldField != null) {
					oldField.setValue(null);
					oldItem.getJiraFieldMap().add(oldField);
				}
				oldItem.setJiraFieldMap(fields);
			}

			inputItem = oldItem;
			inputItem.setSuspendActivity(true);
			item = itemRepository.save(inputItem);

			SessionBoard sessionBoard = null;
			if(PropertyValidator.isValid(inputItem.getSessionBoards())){
				sessionBoard = sessionBoardRepository.findOne(inputItem.getSessionBoards().get(0).getId());
				meta.put("boardId", sessionBoard.getId());
			}
			if(sessionBoard != null && PropertyValidator.isValid(sessionBoard.getSession().getAlmEnabled()) && sessionBoard.getSession().getAlmEnabled() && PropertyValidator.isValid(savedItem.getJiraId())){
				Optional<String> optional = Optional.empty();
				saveItemInJira(sessionBoard, true, optional);
			}

			item.setMetaMap(gsonExclusive.toJson(meta));
			responseJson.put("item", inputItem);
			PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(), gsonExclusive.toJson(inputItem));
		}

		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/export/score-details", method = RequestMethod.POST)
	public ResponseEntity<Object> downloadScoreDetails(@RequestBody Map<String, Object> reqBody){
		try{
			String extension = "xls";
			int exportType = 1;
			if(PropertyValidator.isValid(reqBody.get("exportType")) && "csv".equalsIgnoreCase((String)reqBody.get("exportType"))){
				extension = "csv";
				exportType = 0;
			}
			String id = (String) reqBody.get("boardId");
			SessionBoard board = sessionBoardRepository.findOne(id);
			List<Item> orderedList = exportService.prepareDataForExport(id, board);
			List<Item> itemsToExport = new ArrayList<>();
			for (Item item : orderedList) {
				if(item.getType().equals("Feature")) {
					itemsToExport.add(item);
				}
			}
    	String filePath = exportService.exportWsjfDataTFS(itemsToExport, (String) reqBody.get("selectedColumns"), exportType, board);

		String cleanedSessionTitle = AlmUtils.cleanText((String) reqBody.get("boardName"));
		String downloadName = AlmUtils.cleanText(cleanedSessionTitle) + "." + extension;

		HashMap<String, Object> data = new HashMap<>();
		data.put("srcPath", URLEncoder.encode(filePath,"UTF-8"));
		data.put("name",downloadName);
			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JSONException e) {
	    	LOGGER.error(StringUtils.getTraceString(e));
	 	}

		return null;
	}

	@RequestMapping(value = "/get-item-history", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getItemHistory(@RequestBody String requestPayload){
		Gson g = new Gson();
		ObjectMapper mapper = new ObjectMapper();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String,Object> reqbody = g.fromJson(requestPayload, T.getType());
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String zoneOffset = (String) reqbody.get("zoneOffset");
		String itemIds = (String) reqbody.get("itemIds");
		List<String> itemIdsList = new ArrayList<>(Arrays.asList(itemIds.split(",")));
		List<DBObject> itemsCompletePathHistory = getItemsCompleteHistory(itemIdsList);
		new ArrayList<>();

		return new ResponseEntity<>(itemsCompletePathHistory,HttpStatus.OK);

	}

	private List<DBObject> getItemsCompleteHistory(List<String> itemsIds) {

		String currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(currentTenant));
		query.with(new Sort(Sort.Direction.ASC, "updatedOn"));

		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("itemId").in(itemsIds), Criteria.where("detail.originItemId").in(itemsIds));
		query.addCriteria(criteria);
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("itemLog").find(query.getQueryObject());
		List<DBObject> itemLogs = dbCursorPrefix.toArray();

		return itemLogs;
	}

	public List<String> getItemsHistoryList(SessionBoard sessionBoard, String sessionBoardId,String zoneOffset)
	{
		List<String> historyList = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		List<ItemLog> itemList = itemLogRepository.findBySessionBoardAndItemTypeOrderByEventTimeAsc(sessionBoard, "Item");
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser =(User) secureUser.getUserContextDTO().getContextMap().get("user"); 
		HashMap<String, Boolean> validFieldsMap = new HashMap<String, Boolean>() ;
		validFieldsMap.put("score", true);
		validFieldsMap.put("scoreParams", true);
		HashMap<String, String> nameForFeilds = new HashMap<String, String>();
		nameForFeilds.put("score", "Score");
		nameForFeilds.put("scoreParams", "Score Param");
		
		// last seen value per "itemId:field", used to describe each later change
		HashMap<String, Object> previousValueMap = new HashMap<String, Object>() ;	
		for(ItemLog item: itemList){
			boolean anyActivity= false;
			String historyString = "";
			String featureId =null;
			String featureURL = null;
			String jsonChanges = item.getChanges();
			if (jsonChanges == null || jsonChanges.equals("{}"))
				continue;
			ObjectMapper objectMapper = new ObjectMapper();
			HashMap<String, String> obj = (HashMap<String, String>) objectMapper.convertValue(item.getDetail(), Map.class);

			if (obj.get("tfsId") != null) {
				featureId =  obj.get("tfsId");
			}
			else if (obj.get("jiraKey") != null) {
				featureId = obj.get("jiraKey");
			}else {
				featureId="";
			}
			if (obj.get("tfsURL") != null) {
				featureURL = obj.get("tfsURL");
			} else if (obj.get("jiraURL") != null) {
				 featureURL = obj.get("jiraURL");
			}
			else {
				featureURL="";
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(item.getCreatedOn());
			cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
			DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			final String strDate = dateFormat.format(cal.getTime());
			String eventType =	item.getEventType().substring(0, 1).toUpperCase() + item.getEventType().substring(1).toLowerCase();
			ArrayList<String> historyLogs = new ArrayList<String>();
			try {
				Map<String,String> map = mapper.readValue(jsonChanges, Map.class);
				System.err.println(map);
				Iterator iterator = map.entrySet().iterator();
				boolean isFirstMapIter = true;
			    while (iterator.hasNext()) {
			    	
			        Map.Entry pair = (Map.Entry)iterator.next();
			        if(validFieldsMap.get(pair.getKey())==null){
			        	continue;
			        }
			        anyActivity = true;
			        String historyChange =" <div class='line prow '> " ;
			        historyChange += strDate;
			        historyChange += "<a v-if="+featureURL+" href="+featureURL+" target=\"_blank\">"+'"'+featureId+'"'+"</a>";
			        
			        if(pair.getKey().equals("score"))
			        {
			        	historyChange += nameForFeilds.get(pair.getKey());
			        	final String result = getLastHistory1(sessionBoard, sessionBoardId,historyChange, pair, eventType, previousValueMap,item,itemList); 
			        	if(result==null)
			        		continue;
			        	else
			        		historyChange = result ;
			        }
			        if(pair.getKey().equals("scoreParams"))
			        {
			        	final String result = getLastHistory1(sessionBoard, sessionBoardId,historyChange, pair, eventType, previousValueMap,item,itemList); 
			        	if(result==null)
			        		continue;
			        	else
			        		historyChange = result ;
			        }
					
					historyChange += "<span class='b' title="+loggedInUser.getEmail()+">"+'"'+loggedInUser.getFullName()+'"'+"</span>";
					historyChange += " </div> " ;
			        historyLogs.add(historyChange);
			    }
			} catch (IOException e) {
				
			}
			for (String log:historyLogs) {
				historyString+=log;
			}
			if (anyActivity)
			historyList.add(historyString);
		}
		
		return historyList;
	}

	private String getLastHistory1(SessionBoard sessionBoard, String sessionBoardId,String historyChange, Map.Entry pair, String eventType, HashMap<String, Object> previousValueMap,
			ItemLog currentItemLog, List<ItemLog> allLogs) {
		String key = (String) pair.getKey();
		ObjectMapper objectMapper = new ObjectMapper();
		HashMap<String, String> currentItemDetails = (HashMap<String, String>) objectMapper.convertValue(currentItemLog.getDetail(), Map.class);
		String currentItemId = currentItemDetails.get("id");
		Object value = pair.getValue();

		String finalString = " changed " ;
		final String _key = currentItemId + ":" + key;
		
		if (previousValueMap.get(_key) != null) {
			Object _value = previousValueMap.get(_key);
			if(key.equals("score")){
				Double prevScore = (Double) _value;
				finalString +=  "from "+'"'+prevScore+'"';
				finalString += " to "+'"'+value+'"';
				
			}else {
				Map<String, Object> prevScoreParams = (Map<String, Object>) _value;
				HashMap<String, Object> currentScoreParams = (HashMap<String, Object>) objectMapper.convertValue(value, Map.class);
				
				SolutionBoard solutionBoard = null; ScoreCard scoreCard = null;
				if(sessionBoard==null)
					solutionBoard = solutionBoardRepository.findOne(sessionBoardId);	
				if(solutionBoard != null)
					scoreCard =solutionBoard.getScoreCard();
				else if (sessionBoard != null)
					scoreCard = sessionBoard.getSession().getScoreCard();
				
				if(!prevScoreParams.get("param1").equals(currentScoreParams.get("param1"))) {
					if(scoreCard.getParams().get("param1")!=null) {
						finalString += " "+'"'+scoreCard.getParams().get("param1").getName()+'"';
						}
					finalString += "from "+'"'+prevScoreParams.get("param1")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param1")+'"';
										}
				if(!prevScoreParams.get("param2").equals(currentScoreParams.get("param2"))) {
					if(scoreCard.getParams().get("param2")!=null) {
						finalString += " "+'"'+scoreCard.getParams().get("param2").getName()+'"';
						}	
					finalString += "from "+'"'+prevScoreParams.get("param2")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param2")+'"';
										}
				if(!prevScoreParams.get("param3").equals(currentScoreParams.get("param3"))) {
					if(scoreCard.getParams().get("param3")!=null) {
						finalString += " "+'"'+scoreCard.getParams().get("param3").getName()+'"';
						}
					finalString += "from "+'"'+prevScoreParams.get("param3")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param3")+'"';
					
					
										}
				if(!prevScoreParams.get("param4").equals(currentScoreParams.get("param4"))) {
					if(scoreCard.getParams().get("param4")!=null) {
						finalString += " "+'"'+scoreCard.getParams().get("param4").getName()+'"';
						}
					finalString += "from "+'"'+prevScoreParams.get("param4")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param4")+'"';
										}
			}
		}
		
		previousValueMap.put(_key, value);
		historyChange += finalString;
		return historyChange;
	}

	@RequestMapping(value = "/save-criteria", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveWsjfFilterCriteria(@RequestBody String requestPayload) 
	{
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody=g.fromJson(requestPayload,T.getType());
		HashMap<String, Object> data = new HashMap<>();
		ArrayList<Map<String, Object>> newSelectedFeatures = new ArrayList<>();
		ArrayList<Map<String, Object>> unSelectedFeatures = new ArrayList<>();
		String id=null;
		try
		{
			String sessionId = (String) reqbody.get("sessionId");
			String criteriaTitle = (String) reqbody.get("criteriaTitle");
			String flag = (String) reqbody.get("flag");
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			if(PropertyValidator.isValid(reqbody.get("id")))
				id=(String) reqbody.get("id");
			if(PropertyValidator.isValid(reqbody.get("unSelectedFeatures")))
				unSelectedFeatures = (ArrayList<Map<String, Object>>) reqbody.get("unSelectedFeatures");
			if(PropertyValidator.isValid(reqbody.get("newSelectedFeatures")))
				newSelectedFeatures =(ArrayList<Map<String, Object>>) reqbody.get("newSelectedFeatures");
			if(flag.equals("edit"))
			{
				WsjfFilterCriteria criteriaToBeUpdated = new WsjfFilterCriteria() ;
				criteriaToBeUpdated = wsjfFilterCriteriaRepository.findById(id);
				criteriaToBeUpdated.setTitle(criteriaTitle);
				wsjfFilterCriteriaRepository.save(criteriaToBeUpdated);
				data.put("updatedCriteria", criteriaToBeUpdated);
				data.put("flag", flag);
			}
			else if(flag.equals("saveSelectedItems"))
			{
				WsjfFilterCriteria criteria = wsjfFilterCriteriaRepository.findById(id);
				if(PropertyValidator.isValid(criteria)){
					ArrayList<Map<String, Object>> oldSelectedItems = criteria.getSelectedItems();
					oldSelectedItems.addAll(newSelectedFeatures);
					List<String> unSelectedFeatureIds = new ArrayList<String>();
					for(Map<String, Object> feature : unSelectedFeatures){
						String featureId = (String) feature.get("id");
						unSelectedFeatureIds.add(featureId);
					}
					oldSelectedItems = (ArrayList<Map<String, Object>>) oldSelectedItems.stream().filter(item -> unSelectedFeatureIds.contains((String) item.get("id")) !=true).collect(Collectors.toList());
					criteria.setSelectedItems(oldSelectedItems);
					criteria.setTitle(criteriaTitle);
				}
				else{
					criteria = new WsjfFilterCriteria();
					criteria.setTitle(criteriaTitle);
					criteria.setSelectedItems(newSelectedFeatures);
					criteria.setSessionId(sessionId);
					criteria.setUserId(loggedInUser.getId());
				}
				criteria = wsjfFilterCriteriaRepository.save(criteria);
				data.put("flag", flag);
				data.put("criteriaUpdatedForSelectedItems", criteria);
			}
			else{	
				WsjfFilterCriteria savedCriteria = new WsjfFilterCriteria();
				savedCriteria.setTitle(criteriaTitle);
				savedCriteria.setSessionId(sessionId);
				savedCriteria.setUserId(loggedInUser.getId());
				wsjfFilterCriteriaRepository.save(savedCriteria); 
				data.put("criteria",savedCriteria);
			}
			return new ResponseEntity<Object>(data, HttpStatus.OK);
		}
		catch(Exception e)
		{
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	@RequestMapping(value = "/load-criterias", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> loadCriteriaList(@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody=g.fromJson(requestPayload,T.getType());
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser =(User) secureUser.getUserContextDTO().getContextMap().get("user"); 
		String sessionId = (String) reqbody.get("sessionId");
		List<WsjfFilterCriteria> criteriaList = wsjfFilterCriteriaRepository.findBySessionId(sessionId);
		HashMap<String, Object> data = new HashMap<>();
		data.put("criteriaList", criteriaList);
		data.put("user", loggedInUser);
		return new ResponseEntity<Object>(data, HttpStatus.OK);
	}

	@RequestMapping(value = "/delete-criteria", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> deleteCriteria(@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody=g.fromJson(requestPayload,T.getType());
		String criteriaId = (String) reqbody.get("criteriaId");
		String sessionId = (String) reqbody.get("sessionId");
		WsjfFilterCriteria criteriaToBeDeleted = new WsjfFilterCriteria() ;
		criteriaToBeDeleted = wsjfFilterCriteriaRepository.findById(criteriaId);
		wsjfFilterCriteriaRepository.delete(criteriaToBeDeleted);
		List<WsjfFilterCriteria> criteriaList = wsjfFilterCriteriaRepository.findBySessionId(sessionId);
		HashMap<String, Object> data = new HashMap<>();
		data.put("criteriaList", criteriaList);
		return new ResponseEntity<Object>(data, HttpStatus.OK);
	}

	@RequestMapping(value = "/jira-sprints", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchJiraSprint(@RequestBody Map<String, Object> param) 
	{
		final String almAccId = (String) param.get("almAccId");
		final List<String> jiraIds = (List<String>) param.get("jiraIds");
	
		Map<String, JiraSprint> result =  almSyncService.retrieveJiraSprints(jiraIds, almAccId);
		final List<Sprint> jiraSprints = sprintRepository.findSprintByJiraIdInAndAlmAccountId(jiraIds,almAccId);
		if(PropertyValidator.isValid(jiraSprints)){
			for(Sprint sprint : jiraSprints)
				if(result.containsKey(sprint.getJiraId())){
					sprint.setState(result.get(sprint.getJiraId()).getState());
					sprint.setTitle(result.get(sprint.getJiraId()).getName());
				}
			sprintRepository.save(jiraSprints);
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	public void startJiraNotificationThread(final ItemLink link,final ItemLink savedLink,String template,Boolean isOldResponsible) 
	  
	  { 
		  try 
		  { 
			  new Thread(new Runnable() {
		 
				  @Override public void run() 
				  { 
					  HashMap<String,Object>emailThreadDataMap = new HashMap<>();
					  notificationService.createMeta(link, emailThreadDataMap); 
					  ArrayList<HashMap<String, Object>> emailContent = new ArrayList<>(); 
					  emailContent =notificationService.dataJsonForEmail(link,savedLink, emailThreadDataMap); 
					  for(int i = 0;i<emailContent.size();i++) 
					  { 
						  Map<String,List<String>> emailRecipientMap = new HashMap<>();
						  if(isOldResponsible)
						  {
							  List<String>oldResponsible = new ArrayList<>();
							  String loggedInUser = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
							  oldResponsible.add(savedLink.getResponsible().getEmail());
							  emailRecipientMap.put(EnumEmailConfig.USER_RESPONSIBLE.getCode(), oldResponsible);
							  if(PropertyValidator.isValid(loggedInUser)) {
								  emailContent.get(i).put("loggedInUser", loggedInUser);
							  }
						  }
						  else 
						  {
							  emailRecipientMap = (Map<String, List<String>>) emailContent.get(i).get("emailRecipientMap"); 
						  }
						  emailContent.get(i).put("setReporter", true);  
						  if(PropertyValidator.isValid(emailRecipientMap) && emailRecipientMap.values().stream().mapToInt(List::size).sum() > 0) 
						  { 
							  Notification notification =new Notification(
									  emailContent.get(i).get("groupingSubject").toString(),
									  emailContent.get(i).get("groupingSubject").toString(), 
									  com.bradevan.safe.persistence.entity.Notification.ItemType.ItemLink, 
									  template,
									  emailRecipientMap, 
									  emailContent.get(i)); 
							  notificationRepository.save(notification); 
						  } 
					  } 
				  }
		  }).start();
		  } 
		  catch (Exception ex) 
		  { 
			  LOGGER.error(StringUtils.getTraceString(ex)); 
		  }
		  
	  }

	@RequestMapping(value = "/create-onboard-guide", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createOnboardGuide() 
	{try {
		FeatureSetupProgress featuresList =new FeatureSetupProgress();
		List<Map<String, Object>> featureProgressList = new ArrayList<>();
			String labelKey="label";
			String completedKey="completed";
			String orderkey ="order";
			List<String> keys = new ArrayList<>();
			keys.add("Connect_To_Jira");
			keys.add("Create_Board");
			keys.add("Get_Features_from_Jira");
			keys.add("Create_Dependencies");
			keys.add("Manage_Objectives");
			keys.add("ROAM_Risks");
			keys.add("Start_Planning_Agenda");

			for(String key : keys) {
				Map<String, Object> keyMeta = new HashMap<>();
				Map<String, Object>metaData=new HashMap<>();
				metaData.put(labelKey, key);
				metaData.put(completedKey, false);
				metaData.put(orderkey, 1);
				keyMeta.put(key,metaData);
				featureProgressList.add(keyMeta);
			}
			featuresList.setFeatureSetup(featureProgressList);
			featureSetupProgressRepository.save(featuresList);
	   }
		catch (Exception ex) 
		{ 
			  LOGGER.error(StringUtils.getTraceString(ex)); 
		}
		return null;
	}

	@RequestMapping(value = "/get-company-onboarding-data", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getCompanyOnboardingData() 
	{
		HashMap<String, Object> responseJson = new HashMap<>();
		List<FeatureSetupProgress> onboardingData = featureSetupProgressRepository.findAll();
		FeatureSetupProgress featuresList = new FeatureSetupProgress();
		
		if(!PropertyValidator.isValid(onboardingData)) 
		{
			featuresList = userService.checkOnboardingMeta();
			responseJson.put("onboardingData", featuresList);
		}
		else 
			responseJson.put("onboardingData", onboardingData.get(0));
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	//mark or unmark star
		@PostMapping(value = "/board/starred")
		public ResponseEntity<Object> markStarred(@RequestBody UserBoardPreferences boardPref) throws Exception 
		{
			HashMap<String, Object> responseJson = new HashMap<>();
			try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			boardPref.setUserId(user.getId());
			planService.savePreferrence(boardPref);
			responseJson.put("success", true);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK); 
			}
			
				catch(Exception ex) 
				{  
					responseJson.put("success", false);
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK); 
				}
		}

	/**
	 * Saves the sort order of the starred boards in the board preference of the given session
	 * @param responceSequence
	 * @return
	 * @throws Exception
	 */
	@PostMapping("/board/starred/sort")
	public ResponseEntity<Object> boardPreferences(@RequestBody ResponseSequence responceSequence)
			throws Exception {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		UserBoardPreferences boardPreference = userBoardPreferenceRepository
				.findBySessionId(responceSequence.getSessionId());

		boardPreference.setSequence(responceSequence.getSequence());
		userBoardPreferenceRepository.save(boardPreference);

		responseJson.put("boardPref", boardPreference);
		responseJson.put("boardList", userBoardPreferenceRepository.findAll());

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	/**
	 * This Controller method is used to save the sort order for PI Boards on dash
	 * board
	 * 
	 * @param responseSequence
	 * @return ResponseEntity
	 */
	@PostMapping("/board/sort")
	public ResponseEntity<Void> sortPIBoards(@RequestBody ResponseSequence responseSequence) {
		ResponseEntity<Void> responseEntity = null;
		try {

			Session session = sessionRepository.findById(responseSequence.getSessionId());
			if (PropertyValidator.isValid(session)) {
				session.setSequence(responseSequence.getSequence());
				sessionRepository.save(session);
			}
			responseEntity = new ResponseEntity<>(HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****sortPIBoards**** -----> Exception Occurred. ---------------", e);
			LOGGER.error(StringUtils.getTraceString(e));
			responseEntity = new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return responseEntity;
	}

	@PostMapping("/gameplay/sync-player-location")
	public ResponseEntity<Object> logUserBoardLocation(@RequestBody UserBoardLocation userBoardLocation) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		userBoardLocation = this.almSyncService.saveUserBoardLocation(userBoardLocation);
		responseJson.put("player", userBoardLocation);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@PostMapping("/gameplay/list-players")
	public ResponseEntity<Object> getPlayersList(@RequestBody UserBoardLocation userBoardLocation) {

		LOGGER.debug("/gameplay/list-players");

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		List<UserBoardLocation> playersList = this.almSyncService.getAllActivePlayers(userBoardLocation);

		LOGGER.info(userBoardLocation.toString());
		responseJson.put("players", playersList);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@GetMapping("/gameplay/get-player/{userId}")
	public ResponseEntity<Object> getPlayer(@PathVariable("userId") String userId) {

		LOGGER.debug("/gameplay/get-player/{userId}");

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		UserBoardLocation userBoardLocation = this.almSyncService.getPlayerByUserId(userId);
		responseJson.put("player", userBoardLocation);
		LOGGER.debug(userBoardLocation.toString());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@PostMapping("/gameplay/sync-player-state")
	public ResponseEntity<Object> syncPlayerState(@RequestParam("id") String userId,
			@RequestParam("state") boolean playerState) {

		LOGGER.debug("/gameplay/sync-player-state");

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		UserBoardLocation userBoardLocation = this.almSyncService.syncPlayerState(userId, playerState);
		responseJson.put("player", userBoardLocation);
		LOGGER.debug(userBoardLocation.toString());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Exports the audit logs of the given session board and of its session to an Excel file
	 * 
	 * @param params JSON with boardType, timeZone and sessionBoardId
	 * @return
	 */
	private ResponseEntity<Object> downloadAuditLogExcelFile(String params) {
		try {
			Gson gson = new Gson();
			TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {
			};
			HashMap<String, String> paramMap = gson.fromJson(params, T.getType());
			String boardType = paramMap.get("boardType");
			String timeZone = paramMap.get("timeZone");
			String sessionBoardId = paramMap.get("sessionBoardId");

			List<AuditLog> auditLogList = auditLogRepository.findBySessionBoardId(sessionBoardId);
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			@SuppressWarnings("unchecked")
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap()
					.get("user");
			
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			
			List<AuditLog> auditLogListSessionId = auditLogRepository
                             .findBySessionId(sessionBoard.getSession().getId());
                             
			auditLogList.addAll(auditLogListSessionId);
			
			String filePath = exportService.exportAuditLogs(auditLogList, boardType, timeZone);
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_Audit_logs_"
					+ formatter.format(new Date()) + ".xlsx";

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", URLEncoder.encode(filePath, StandardCharsets.UTF_8.name()));
			data.put("name", URLEncoder.encode(downloadName, StandardCharsets.UTF_8.name()));

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception e) {

			return new ResponseEntity<Object>("Error Fetching Logs", HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Downloads the audit logs as an Excel file
	 * 
	 * @param params
	 * @return
	 */
	@PostMapping("/auditlog")
	@ResponseBody
	public ResponseEntity<Object> downloadAuditLogBulk(@RequestBody String params) {
		try {

			return downloadAuditLogExcelFile(params);
		} catch (Exception e) {
			return new ResponseEntity<Object>("Error Fetching Audit Logs", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Exports the given activity logs of a session board to an Excel file
	 * 
	 * @param sessionBoardId
	 * @param action
	 * @param activityLogList
	 * @return
	 */
	@RequestMapping("/{sessionBoardId}/activitylog")
	@ResponseBody
	public ResponseEntity<Object> downloadActivityLogExcelFile(@PathVariable("sessionBoardId") String sessionBoardId,
			String action, @RequestBody List activityLogList) {
		if (action.equals("download")) {
			try {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal();
				@SuppressWarnings("unchecked")
				User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap()
						.get("user");

				List<String> sessionBoardIds = new ArrayList<>();
				sessionBoardIds.add(sessionBoardId);

				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				List<Item> itemRepoList = itemRepository.findBySessionBoardsIdIn(sessionBoardIds);

				String filePath = exportService.exportActivityLogs(activityLogList, sessionBoard.getTeams(),
						sessionBoard.getContainers(), issueTypeRepository.findAllByOrderBySequenceAsc(), itemRepoList,
						null, sessionBoard);
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
				String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_Activity_logs_"
						+ formatter.format(new Date()) + ".xlsx";

				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("srcPath", URLEncoder.encode(filePath, StandardCharsets.UTF_8.name()));
				data.put("name", URLEncoder.encode(downloadName, StandardCharsets.UTF_8.name()));

				return new ResponseEntity<Object>(data, HttpStatus.OK);
			} catch (Exception e) {
				return new ResponseEntity<Object>(e.getMessage(), HttpStatus.BAD_REQUEST);
			}

		}

		return null;
	}

	/**
	 * Fetches the activities matching the request and exports them to an Excel file
	 * 
	 * @param requestPayload
	 * @param sessionBoardId
	 * @return
	 */
	@RequestMapping(value = "/generate/activitylog/{sessionBoardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> downloadActivityLogBulk(@RequestBody String requestPayload,
			@PathVariable String sessionBoardId) {
		try {
			Gson g = new Gson();

			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(requestPayload, T.getType());

			reqbody.put("activies",
					this.planService.getAllActivitiesByTeamAndSprint((String) reqbody.get("searchString"),
							(String) reqbody.get("boardId"), (String) reqbody.get("teamId"),
							(String) reqbody.get("sprintId"), (Boolean) reqbody.get("isWebhook"), (Boolean) reqbody.get("isFreshen")));
			return this.downloadActivityLogExcelFile(sessionBoardId, "download", (List) reqbody.get("activies"));
		} catch (Exception e) {
			e.printStackTrace();
			return new ResponseEntity<Object>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/search/auditlogs", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> searchAuditLogActions(@RequestBody String searchText) {
		List<AuditLog> auditLogList = auditLogRepository.findAll();
		List<AuditLog> auditLogFiltered = new ArrayList<>();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (searchText.equals("All")) {
			responseJson.put("auditlogs", auditLogList);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		for (AuditLog auditlog : auditLogList) {
			if (auditlog.getEventType().contains(searchText))
				auditLogFiltered.add(auditlog);
		}
		responseJson.put("auditlogs", auditLogFiltered);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-criteria/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getCriteria(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (PropertyValidator.isValid(id)) {
			WsjfFilterCriteria criteria = wsjfFilterCriteriaRepository.findById(id);
			if (!PropertyValidator.isValid(criteria)) {
				responseJson.put("error", "Invalid Id");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			responseJson.put("criteria", criteria);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else {
			responseJson.put("error", "Invalid Id");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/check/jira/dependency/enabled/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> checkJiraDependencyEnabled(@PathVariable String sessionId) {
		if (PropertyValidator.isValid(sessionId)) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			Session session = new Session();
			session = sessionRepository.findOne(sessionId);
			if (session.getJiraDependencyEnabled()) {
				responseJson.put("isJiraEnabled", true);
				responseJson.put("jiraLinkTypes", session.getJiraLinkTypes());
			} else {
				responseJson.put("isJiraEnabled", false);
			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>("Invalid Session Id", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/check/team-and-sprint-mapping/{sessionBoardId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> checkTeamAndSprintMapping(@PathVariable String sessionBoardId) {
		if (PropertyValidator.isValid(sessionBoardId)) {

			HashMap<String, Object> responseJson = new HashMap<String, Object>();

			SessionBoard sessionBoard = new SessionBoard();
			sessionBoard = sessionBoardRepository.findById(sessionBoardId);
			List<ItemSyncMapper> itemSyncMapperList = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
			responseJson.put("ItemSyncMapperList", itemSyncMapperList);
			responseJson.put("Teams", sessionBoard.getTeams());
			responseJson.put("Sprints", sessionBoard.getContainers());

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>("Invalid Board Id", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save-sync-timer", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveAutoSyncTimer(@RequestBody Map<String, Object> request) {
		String sessionBoardId = (String) request.get("sessionId");

		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			customRepositoryImpl.updateSyncTimer(sessionBoardId, Integer.parseInt((String) request.get("syncTimer")));
			response.put("success", true);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			response.put("kendisError", e);
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/save-sync-counter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> autoSync(@RequestBody Map<String, Object> request) {

		String sessionBoardId = (String) request.get("boardId");

		HashMap<String, Object> response = new HashMap<String, Object>();
		customRepositoryImpl.updateNoticationCount(sessionBoardId,
				Integer.parseInt((String) request.get("noticationCounter")));
		response.put("success", true);

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-sync-counter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> checkNewItems(@RequestBody Map<String, Object> request) {
		List<String> logs = null;
		if(PropertyValidator.isValid(request.get("debug"))) {
			logs = new ArrayList<String>();
		}
		String sessionBoardId = (String) request.get("boardId");
		Boolean auto = Boolean.TRUE.equals(request.get("auto"));
		if(logs != null) {
			logs.add("/fetch-sync-counter pinged from "+request.get("caller"));
		}
		
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("logs",logs);
		
		String requestId = (String) request.get("requestId");

		if (PropertyValidator.isValid(sessionBoardId)) {
			Long timer = null;

			if (auto) {
				try {
					if(logs != null) {
						logs.add("checking auto fetching notication counter");
					}
					
					if (request.containsKey("timer")) {
						timer = new Long((String) request.get("timer"));
					}
					if (timer == null) {
						timer = new Long(599999);
					}
					customRepositoryImpl.checkIfSessionLockedWithTime(sessionBoardId, "NOTIFICATION_EVENT", timer);
				} catch (BradevanJiraException vJe) {

					response.put("countOnly", true);
					response.put("timer", vJe.getMessage());
					if (auto) {
						if(logs != null) {
							logs.add("waiting for next cycle of auto fetching notication counter");
						}
					}
					return new ResponseEntity<Object>(response, HttpStatus.OK);
				}
			}

			if (auto) {
				if(logs != null) {
					logs.add("staring auto fetching notication counter");
				}
				
			}
			Long _timer = timer;
			// with debug logs the sync runs inline so the logs can be returned, otherwise in the background
			if(PropertyValidator.isValid(logs)) {
				jiraSyncServiceImpl.liveSync(auto, _timer, sessionBoardId, Item.Type.Feature.name(), null,(String)request.get("syncId"),(String)request.get("polling"),logs);
			}else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						jiraSyncServiceImpl.liveSync(auto, _timer, sessionBoardId, Item.Type.Feature.name(), null, (String)request.get("syncId"),(String)request.get("polling"),null);

					}

				}).start();
			}
			
			response.put("success", true);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>("Invalid Board Id", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/save-excluded-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveExcludedItems(@RequestBody StatsExclusion excludedItemsVO) {
		try {
			HashMap<String, Object> response = this.planService.saveExcludedItems(excludedItemsVO);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****saveExcludedItems**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/fetch-excluded-items", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchExcludedItems(@RequestBody HashMap<String, String> statsExclusionMap) {
		try {
			HashMap<String, Object> response = this.planService.fetchExcludedItems(statsExclusionMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****saveExcludedItems**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/save-custom-wsjf-settings", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveCustomWsjfSettings(@RequestBody HashMap<String, Object> requestBody) {
		try {
			HashMap<String, Object> response = this.planService.saveCustomWsjfSettings(requestBody);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("*****saveCustomWsjfSettings**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
