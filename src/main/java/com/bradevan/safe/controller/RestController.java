/*
 * Spring MVC controller gathering many unrelated endpoints: profile, password and MFA upkeep, ALM
 * account and Jira or Azure DevOps lookups, two OAuth callbacks, board objectives, item and board
 * loaders, exports and downloads, plus two scheduled jobs. Handlers find the current user and
 * company through UserContextUtil or the SecurityContextHolder principal, and some also patch the
 * User cached in that principal so the session matches the database. Slow ALM lookups run on new
 * threads and leave their result as a PushResponse under a client-given requestId, which
 * /poll/{requestId} hands out once and deletes. Live updates go out through PushSender or the
 * Pusher client built in init().
 */
package com.bradevan.safe.controller;
import com.pusher.rest.Pusher;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.PrivacyStatement;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ExternalLinksRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PrivacyStatementRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.TokenRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.MongoService;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.socket.config.WebSocketMessageBrokerStats;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.init.TFSOauth2Filter;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.PasswordHistory;
import com.bradevan.safe.persistence.entity.ServerCache;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.vos.WebhookResponseVO;
import org.json.JSONException;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraProjectStatuses;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.vos.ResyncParamsVO;
import org.json.JSONArray;
import com.bradevan.safe.alm.jira.bo.JiraBoardConfig;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.Customize;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.service.ALMSyncServiceImpl;
import com.bradevan.safe.service.WebHookSyncServiceImpl;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.ObjectiveValue;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.KendisStats;
import com.bradevan.safe.utils.KendisUtils;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Calendar;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import com.bradevan.safe.annotations.SchedLock;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ExternalLinks;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import java.util.Collection;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

@org.springframework.web.bind.annotation.RestController
public class RestController {

	/**
	 * Class logger; nearly every handler logs caught exceptions here as the stack trace text from
	 * StringUtils.getTraceString.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

	/**
	 * Logger named "health", written only by the /app/health handler, so health-check lines can be
	 * configured apart from the class logger.
	 */
	private static final Logger LOGGERHEALTH = LoggerFactory.getLogger("health");

	@Autowired
	private PiJourneyService piJourneyService;

	@Autowired
	private ServerCacheRepository serverCacheRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	/**
	 * Package-private like a few other injected fields below; the profile, password, credential
	 * and sign-up handlers all read and save users through it.
	 */
	@Autowired
	UserRepository userRepository;

	/**
	 * Jira-side service used by most /alm handlers; the same bean type is injected a second time
	 * below under the name ALMSyncService.
	 */
	@Autowired
	ALMSyncService aLMSyncService;

	/**
	 * Used only by saveSurveyData; the MFA and PDF handlers use localMailSender, which has the
	 * same type.
	 */
	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private LocalMailSender localMailSender;

	@Autowired
	WebHookSyncService webHookSyncService;

	@Autowired
	ExportUtil epUtil;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	RoleRepository roleRepository;

	/**
	 * Raw collection access (atlassianHostDomainUser, item, sessions and the dbStats command) goes
	 * through this template rather than through the entity repositories.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private Environment env;

	@Autowired
	private PrivacyStatementRepository privacyStatementRepository;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	private ItemRepository itemRepository;

	/**
	 * Second injection of the ALMSyncService type under a field name equal to the type name;
	 * inside this class a field obscures a type of the same name, so ALMSyncService.x calls the
	 * bean. Only updateUserConnectAlmAccount uses this name.
	 */
	@Autowired
	private ALMSyncService ALMSyncService;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private KendisStatsRepository kendisStatsRepository;

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	/**
	 * Mongo settings handed to MongoSyncUtils whenever a large payload is stored in, read from or
	 * removed from Mongo storage by reference key.
	 */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private TokenRepository tokenRepository;

	/**
	 * Spring Security registry of live sessions; read and changed by the sign-out helpers and by
	 * getUsersFromSessionRegistry.
	 */
	@Autowired
	private SessionRegistry sessionRegistry;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	/**
	 * Both the implementation and the interface of the custom repository are injected; query
	 * helpers such as findItemsByAggregation, getByObjectId and autoStartEndSprint are called on
	 * the implementation, the others on the interface.
	 */
	@Autowired
	private CustomRepositoryImpl<Object> customRepositoryImpl;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	/**
	 * Source of the broker session and executor statistics formatted by
	 * getWebSocketMessageBrokerStats.
	 */
	@Autowired
	WebSocketMessageBrokerStats webSocketMessageBrokerStats;

	@Autowired
	private AppInitConfigRepository appInitConfigRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private UserService userService;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private ReleaseTrainServiceImpl releaseTrainServiceImpl;

	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;

	@Autowired
	private UserApiKeyRepository userApiKeyRepository;

	@Autowired
	private MongoService mongoService;

	@Autowired
	private ExternalLinksRepository externalLinksRepository;
	
	@Autowired
	private APIService apiService;
	
	
	/**
	 * Null until init() builds it, and still null if building fails before construction;
	 * pushStream and authPushStream check for null and then do nothing.
	 */
	private Pusher pusher = null;

	/**
	 * Each company uses one channel, this prefix plus its company id, e.g. company c1 gives
	 * private-c1; Pusher requires signed authorization for channels with this prefix, which
	 * authPushStream supplies.
	 */
	private String channelPrefix = "private-";

	/**
	 * Runs once after injection. The pusher.* properties give app id, key, secret and cluster;
	 * when the first AppInitConfig document holds a pusher encryption key, that key, KMS-decrypted
	 * when stored in KMS form, is passed as the fourth constructor argument. Any exception is only
	 * logged, so the application still starts without live push.
	 */
	@PostConstruct
	public void init() {
		try {
			List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
			// Only the first AppInitConfig document is consulted, and get(0) is reached only after
			// the list itself has passed the validity check.
			if (PropertyValidator.isValid(appInitConfigList) && PropertyValidator.isValid(appInitConfigList.get(0).getPusherEncKey())) {
				String pusherEncKey = appInitConfigList.get(0).getPusherEncKey();
				if(EncDecUtility.isKMSEncryption(pusherEncKey)) {
					pusherEncKey = EncDecUtility.decryptKMS(pusherEncKey);
				}
				pusher = new Pusher(env.getProperty("pusher.app_id"), env.getProperty("pusher.key"),
						env.getProperty("pusher.secret"), pusherEncKey);
			} else {
				pusher = new Pusher(env.getProperty("pusher.app_id"), env.getProperty("pusher.key"),
						env.getProperty("pusher.secret"));
			}

			pusher.setCluster(env.getProperty("pusher.cluster"));
			// The flag defaults to "true"; Boolean.parseBoolean yields false for any value other
			// than "true" in any letter case.
			pusher.setEncrypted(Boolean.parseBoolean(env.getProperty("pusher.encrypted", "true")));
			// When pusher.host is unset the host is derived from the cluster, e.g. cluster eu
			// gives api-eu.pusher.com.
			pusher.setHost(env.getProperty("pusher.host", "api-" + env.getProperty("pusher.cluster") + ".pusher.com"));
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Builds an HTML fragment with one <br/>-separated line per broker statistic, each value as
	 * reported by WebSocketMessageBrokerStats.
	 */
	public String getWebSocketMessageBrokerStats(@RequestParam String test) {
		StringBuffer sb = new StringBuffer();
		sb.append("WebSocketSessionStatsInfo():&nbsp;" + webSocketMessageBrokerStats.getWebSocketSessionStatsInfo());
		sb.append("<br/><br/>ClientInboundExecutorStatsInfo():&nbsp;  "
				+ webSocketMessageBrokerStats.getClientInboundExecutorStatsInfo());
		sb.append("<br/><br/>ClientOutboundExecutorStatsInfo():&nbsp;   "
				+ webSocketMessageBrokerStats.getClientOutboundExecutorStatsInfo());
		sb.append("<br/><br/>LoggingPeriod():&nbsp;   " + webSocketMessageBrokerStats.getLoggingPeriod());
		sb.append("<br/><br/>SockJsTaskSchedulerStatsInfo():&nbsp;   "
				+ webSocketMessageBrokerStats.getSockJsTaskSchedulerStatsInfo());
		sb.append("<br/><br/>StompBrokerRelayStatsInfo():&nbsp;   "
				+ webSocketMessageBrokerStats.getStompBrokerRelayStatsInfo());
		sb.append("<br/><br/>StompSubProtocolStatsInfo():&nbsp;  "
				+ webSocketMessageBrokerStats.getStompSubProtocolStatsInfo());
		return sb.toString();
	}

	/**
	 * Forwards the posted map unchanged as event data to the caller's company channel; the event
	 * name is the map's event_type value as text, so a map without that key sends an event named
	 * "null".
	 */
	@RequestMapping(value = "/push/stream", method = RequestMethod.POST)
	public void pushStream(@RequestBody Map req) {
		if (pusher != null) {
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			String channel = channelPrefix + cid;
			String event = String.valueOf(req.get("event_type"));
			pusher.trigger(channel, event, req);
		}
	}

	@RequestMapping(value = "/pusher/auth", method = RequestMethod.POST)
	public String authPushStream(HttpServletRequest request, HttpServletResponse response) {
		// only the private channel of the current company may be authenticated
		if (pusher != null && (channelPrefix + UserContextUtil.getUserContext().getCurrentCompanyId())
				.equals(request.getParameter("channel_name"))) {

			// pusher.authenticate signs socket_id and channel_name with the app secret and returns
			// the JSON body the Pusher client expects; a mismatched channel or a missing client
			// yields a null body instead.
			String authBody = pusher.authenticate(request.getParameter("socket_id"),
					request.getParameter("channel_name"));
			return authBody;
		}
		return null;
	}
	
	/**
	 * Reads the server version through MongoService; any failure is logged and reported as "0", so
	 * callers always receive a string.
	 */
	@RequestMapping("/mongo/version")
	public String getMongoVersion() {
		try {
			return mongoService.getMongoDBVersion();
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return "0";
		}
	}

	/**
	 * Answers 200 while the user context holds a valid logged-in user and 401 with "Session has
	 * expired" otherwise; the null check on the context comes first, so a request without context
	 * does not throw.
	 */
	@RequestMapping(value = "/ping", method = RequestMethod.GET)
	public ResponseEntity<String> ping() {
		if(UserContextUtil.getUserContext() != null && PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())) {
			return ResponseEntity.ok("Session is active");
		}
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Session has expired");
	}

	/**
	 * Expires the registry session whose id is given in test; an unknown id makes
	 * getSessionInformation return null, and the exception that follows is only logged. Then lists
	 * the current principal's sessions, leaving out expired ones because of the false flag.
	 */
	public List<SessionInformation> getUsersFromSessionRegistry(@RequestParam String test) {
		try {
			sessionRegistry.getSessionInformation(test).expireNow();
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return sessionRegistry.getAllSessions(UserContextUtil.getUserContext(), false);
	}

	@ResponseBody
	@RequestMapping(value = "/savePrivacyStatement", method = RequestMethod.POST)
	public ResponseEntity<Object> savePrivacyStatement(@RequestBody PrivacyStatement statement) {
		// Saves the statement exactly as posted and echoes it under privacyStatement; a failure is
		// logged and still answers 200 with an empty map.
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			privacyStatementRepository.save(statement);
			response.put("privacyStatement", statement);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/remove/statement", method = RequestMethod.POST)
	public ResponseEntity<Object> removePrivacyStatement(@RequestBody PrivacyStatement statement) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(statement)) {
				privacyStatementRepository.delete(statement.getId());
			}
			// success and id are put even when the statement failed validation and nothing was
			// deleted; a null body throws at getId, which is logged and leaves the map empty.
			response.put("success", true);
			response.put("id", statement.getId());
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Lists the privacy statements of the company the request belongs to; the list is empty when
	 * the company is unknown or its payment package does not switch privacy statements on.
	 */
	@ResponseBody
	@RequestMapping("/privacystatement")
	public ResponseEntity<Object> privacyStatement(HttpServletRequest request) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			Company company = null;
			// isLocalDeployment must be defined: a missing property makes equals throw, which the
			// catch reports as success=false.
			if (env.getProperty("isLocalDeployment").equals("true")) {
				// A local install is treated as a single company, so the first stored company is
				// used and read again by its id.
				List<Company> companies = companyRepository.findAll();
				company = companyRepository.findById(companies.get(0).getId());
			} else {
				// the company is picked by the first label of the host name
				String urlPrefix = request.getServerName().split("\\.")[0];
				// e.g. host team1.example.com yields prefix team1, which is matched against the
				// company's urlPrefix.
				company = companyRepository.findByUrlPrefix(urlPrefix);
			}
			List<PrivacyStatement> privacyStatements = new ArrayList<>();
			if (company != null) {
				PaymentPackageConfig config = company.getPaymentPackageConfig();
				if (PropertyValidator.isValid(config)) {
					// The Boolean flag is checked for validity before it is unboxed, so a null
					// flag counts as off and the list stays empty.
					if (PropertyValidator.isValid(config.getPrivacyStatement()) && config.getPrivacyStatement()) {
						privacyStatements = privacyStatementRepository.findByTenant(company.getTenant());
					}
				}
			}
			response.put("privacyStatements", privacyStatements);
		} catch (Exception e) {
			response.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * The path segment picks the mode: "check" reports whether the body's user name is taken,
	 * "new" creates the account, and any other value returns an empty map with 200.
	 */
	@ResponseBody
	@RequestMapping(value = "/username/{param}", method = RequestMethod.PUT)
	public ResponseEntity<Object> signupUser(@PathVariable("param") String param, @RequestBody User user) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (param.equals("check")) {
			if (user.getUserName() != null) {
				// The lookup ignores case, so User@x and user@x collide; when nobody matches, the
				// map stays empty, which is the caller's sign that the name is free.
				user = userRepository.findByUserNameIgnoreCase(user.getUserName());
				if (user != null) {
					responseJson.put("error", true);
					responseJson.put("message", "User with this email already exist");
				}
			} else {
				responseJson.put("error", true);
				responseJson.put("message", "Invalid email");
			}
		} else if (param.equals("new")) {
			// A fresh random UUID becomes the tenant, so every signup starts its own tenant, and
			// the new user is made both admin and super admin of it.
			user.setTenant(UUID.randomUUID().toString());
			user.setIsSuperAdmin(true);
			user.setIsAdmin(true);
			user = userRepository.save(user);
			// A user still without an id after save is reported as an error the caller may retry.
			if (user.getId() != null) {
				responseJson.put("success", true);
			} else {
				responseJson.put("error", true);
				responseJson.put("message", "Something went wrong, Try again");
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Builds the payload shared by /profile and /update/user. It changes the User passed in: its
	 * group ids are replaced by those of the groups that list it as a member, and its first ALM
	 * credential is removed when that credential's account is not among the accounts the service
	 * returns. Nothing is saved here, so the removal lasts only as long as this object.
	 */
	private Map<String, Object> getUserWithData(User user) {

		List<String> users = new ArrayList<String>();
		users.add(user.getId());
		// The user's id is wrapped in a list because the repository query matches groups whose
		// users contain any of the given ids.
		List<Group> groups = groupRepository.findByUsersIn(users);
		Set<String> gids = new HashSet<String>();
		for (int i = 0; i < groups.size(); i++) {
			gids.add(groups.get(i).getId());
		}
		user.setGroups(gids);
		List<WorkSpaceAccessRole> workSpaces = customRepository.findWorkspaceAccessRoles(user);
		// Only keys not marked revoked are sent to the client.
		List<UserApiKey> userApiKeys = userApiKeyRepository.findByUserIdAndRevoked(user.getId(), false);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("user", user);
		data.put("workSpaces", workSpaces);
		data.put("groups", groups);
		data.put("userApiKeys", userApiKeys);
		List<AlmAccount> accounts = aLMSyncService.fetchJiraAccount(false);
		if(PropertyValidator.isValid(accounts)) {
			// drop the user's first ALM credential when its account no longer exists
			if(PropertyValidator.isValid(user.getAlmCredentials())) {
				// Only the first credential is checked; any further credentials are kept whatever
				// their account.
				AlmAccUser accUser = user.getAlmCredentials().get(0);
				boolean almAccountFound = false;
				for(AlmAccount account : accounts) {
					if(accUser.getAlmAccId().equals(account.getId())) {
						almAccountFound = true;
					}
				}
				if(!almAccountFound) {
					user.getAlmCredentials().remove(0);
				}
			}
			// almList is present in the payload only when at least one account came back from the
			// service.
			data.put("almList", accounts);
		}
		data.put("upload", env.getProperty("attachment.location"));
		return data;
	}

	/**
	 * The principal's cached User is the base, so names come from the session; MFA settings and
	 * ALM credentials are overwritten with the database copy, because those fields are changed in
	 * the database by other endpoints.
	 */
	@ResponseBody
	@RequestMapping(value = "/profile", method = RequestMethod.POST)
	public ResponseEntity<Object> getUserProfile(@RequestBody String req) {

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		User dbUser = userRepository.findOne(user.getId());
		user.setRequireMFACode(dbUser.isRequireMFACode());
		user.setMfaCodeSec(dbUser.getMfaCodeSec());
		user.setrecoveryMFACode(dbUser.getrecoveryMFACode());
		user.setreckeyUpdatedDate(dbUser.getreckeyUpdatedDate());
		user.setAlmCredentials(dbUser.getAlmCredentials());
		// Null email and last name become empty strings; a null full name is built from first and
		// last name, e.g. first "A" and last "B" give "A B", while first "A" with an empty last
		// name gives just "A".
		if (user.getEmail() == null) {
			user.setEmail("");
		}
		if (user.getLastName() == null) {
			user.setLastName("");
		}
		if (user.getFullName() == null) {
			user.setFullName(user.getFirstName());
			if (PropertyValidator.isValid(user.getLastName())) {
				user.setFullName(user.getFirstName() + " " + user.getLastName());
			}
		}

		Map<String, Object> data = getUserWithData(user);
		return new ResponseEntity<Object>(data, HttpStatus.OK);
	}

	/**
	 * Stores a new MFA recovery code on the signed-in user. Exactly one trailing "=" is removed
	 * from the raw body, e.g. "ab==" becomes "ab="; all errors are swallowed, and the answer is
	 * always 200 with no body.
	 */
	@ResponseBody
	@RequestMapping(value = "/update/recoverycode", method = RequestMethod.POST)
	public ResponseEntity<Object> updateRecoveryCode(@RequestBody String recCode) {
		try {
			if (recCode.endsWith("=")) {
				recCode = recCode.substring(0, recCode.length() - 1);
			}
			User savedUser = userRepository.findById(UserContextUtil.getUserContext().getLoggedInUser().getId());
			savedUser.setrecoveryMFACode(recCode);
			savedUser.setreckeyUpdatedDate(new Date());
			// The update date is also set on the session's user, which is a separate object from
			// savedUser, each with its own new Date.
			UserContextUtil.getUserContext().getLoggedInUser().setreckeyUpdatedDate(new Date());
			userRepository.save(savedUser);
		} catch (Exception e) {

		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	/**
	 * Copies the MFA flag, secret and recovery code from the body onto the stored user, stamps the
	 * MFA creation and recovery-key dates with one shared Date, clears forcedMFA, and mails a
	 * confirmation to the user's email through the mfaEnable template.
	 */
	@ResponseBody
	@RequestMapping(value = "/update/mfa", method = RequestMethod.POST)
	public ResponseEntity<Object> updateMFA(@RequestBody User user) {
		try {
			Map vars = new HashMap<>();
			Date date = new Date();
			User savedUser = userRepository.findById(UserContextUtil.getUserContext().getLoggedInUser().getId());
			savedUser.setRequireMFACode(user.isRequireMFACode());
			savedUser.setMfaCodeSec(user.getMfaCodeSec());
			savedUser.setrecoveryMFACode(user.getrecoveryMFACode());
			savedUser.setMfaCreatedDate(date);
			savedUser.setreckeyUpdatedDate(date);
			savedUser.setforcedMFA(false);
			vars.put("createdDate", date);
			vars.put("email", savedUser.getEmail());
			// The mail is sent before the user is saved; if saving then fails the exception is
			// only logged and the response is still 200.
			localMailSender.sendMail(savedUser.getEmail(), "Two-factor authentication enabled for your Planora account",
					"mfaEnable", vars, true);
			// Only the secret and creation date are copied to the session's user; the MFA flag and
			// recovery code there are refreshed later by /profile from the database.
			UserContextUtil.getUserContext().getLoggedInUser().setMfaCodeSec(user.getMfaCodeSec());
			UserContextUtil.getUserContext().getLoggedInUser().setMfaCreatedDate(date);
			userRepository.save(savedUser);
		} catch (Exception ex) {
			LOGGER.error("Update MFA", ex);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}


		/**
		 * Checks a password for the signed-in user only: an id that is missing or belongs to
		 * someone else leaves user null and answers 200 with an empty map.
		 */
		@RequestMapping(value = "/verify/userPassword", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> verifyUserPassword(@RequestBody Map<String, String> request) {
		String userId = request.get("id");
		String password = request.get("password");
		Map<String, Object> responseJson = new HashMap<>();
		try {
			User user = null;
			if (userId != null && userId.equals(UserContextUtil.getUserContext().getLoggedInUser().getId())) {
				user = userRepository.findById(userId);
			}
			if (PropertyValidator.isValid(user)) {
				// The encoder compares the plain password with the stored hash, so stored
				// passwords must be in the format passwordEncoder produces.
				boolean result = passwordEncoder.matches(password,user.getPassword());
				if (result) {
					responseJson.put("success", true);
				} else {
					responseJson.put("success", false);
					responseJson.put("msg", "Password does not match");
				}
			}
		} catch (Exception ex) {
			// Any exception, for example no signed-in user in the context, answers 401 with
			// error=true.
			responseJson.put("error", true);
			return new ResponseEntity(responseJson, HttpStatus.UNAUTHORIZED);
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Updates email, password and names of the user whose id is in the body, keeps the Jira host
	 * link and the session copy in step, and answers with the /profile payload plus flags.
	 * Rejections (duplicate email, malformed email, wrong old password, reused password) answer
	 * 200 with only a msg key and save nothing.
	 */
	@RequestMapping(value = "/update/user", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateUser(@RequestBody User user) {
		boolean isPasswordChange = false;
		boolean isPasswordsame = false;
		boolean isPasswordLarge = false;
		String oldUserName = null;
		Boolean isUserNameUpdated = null;
		Map<String, Object> data = new HashMap<>();
		List<String> emails = new ArrayList<>();
		emails.add(user.getEmail());
		List<String> unames = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		try {
			User savedUser = userRepository.findById(user.getId());
			oldUserName = savedUser.getUserName();
			ids.add(savedUser.getId());
			if (PropertyValidator.isValid(user.getEmail()) && !user.getEmail().equals(savedUser.getEmail())) {
				emails.add(user.getEmail());
				// Looks for another user, id not the saved one, whose email is in the list; unames
				// stays empty, so the user-name part of the query cannot match anything.
				List<User> duplicate = userRepository.findByIdNotInAndEmailInOrUserNameIn(ids,emails, unames);
				if (PropertyValidator.isValid(duplicate)) {
					data.put("msg", "Email already exits");
					return new ResponseEntity(data, HttpStatus.OK);
				}
				// hasValidEmail is checked after the duplicate search, so a malformed address that
				// another user already holds is reported as a duplicate.
				if (!user.hasValidEmail()) {
					data.put("msg", "Invalid email");
					return new ResponseEntity(data, HttpStatus.OK);
				}
				savedUser.setEmail(user.getEmail());
				// When the context has no LDAP user, the user name is set to the new email; LDAP
				// users keep the user name they have.
				if (UserContextUtil.getUserContext().getldapUser() == null) {
					savedUser.setUserName(user.getEmail());
				}
			}
			// A change needs a non-empty new password under 46 characters that differs, ignoring
			// case, from the email in the request, plus the correct old password; e.g. a
			// 50-character password only sets isPasswordLarge, and one equal to the email only
			// sets isPasswordsame.
			if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().length() < 46
					&& !user.getPassword().equalsIgnoreCase(user.getEmail())) {
				boolean result = passwordEncoder.matches(user.getOldPassword(), savedUser.getPassword());
				// The company is the one selected in the user context, not one derived from the
				// edited user.
				Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
				if (!result) {
					data.put("msg", "Wrong Old Password");
					return new ResponseEntity(data, HttpStatus.OK);
				}
				// History is kept only when the company has a security policy; a user with no
				// history is first seeded with the current hash, so the check below already
				// includes the password in use.
				if (PropertyValidator.isValid(company.getSecurityPolicy())) {
					if (!PropertyValidator.isValid(savedUser.getPasswordHistory())) {
						List<PasswordHistory> psshistList = new ArrayList<>();
						psshistList.add(new PasswordHistory(savedUser.getPassword(), new Date()));
						savedUser.setPasswordHistory(psshistList);
					}
					// With history enabled, each stored hash is tested against the new password;
					// any match rejects the change before anything is saved.
					if (company.getSecurityPolicy().isEnablePasswordHistory()) {
						for (PasswordHistory ph : savedUser.getPasswordHistory()) {
							boolean isPassInHistory = passwordEncoder.matches(user.getPassword(), ph.getPassword());
							if (isPassInHistory) {
								data.put("msg", "You cannot change with previously used password");
								return new ResponseEntity(data, HttpStatus.OK);
							}
						}
					}
					// The old password from the request is hashed again and appended, so it is
					// also refused at the next change while history is enabled.
					savedUser.getPasswordHistory().add(new PasswordHistory(
							EncDecUtility.bCryptPasswordEncoder(user.getOldPassword()), new Date()));
				}
				savedUser.setPassword(EncDecUtility.bCryptPasswordEncoder(user.getPassword()));
				isPasswordChange = true;
			} else if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().length() > 46) {
				isPasswordLarge = true;
			} else if (PropertyValidator.isValid(user.getPassword())
					&& user.getPassword().equalsIgnoreCase(user.getEmail())) {
				isPasswordsame = true;
			}
			savedUser.setFullName(user.getFullName());
			savedUser.setFirstName(user.getFirstName());
			savedUser.setLastName(user.getLastName());

			// atlassianHostDomainUser documents tie a Jira host account to a user name under
			// kendisUserId; when the email change renamed the user, the document holding the old
			// name is rewritten to the new one.
			BasicDBObject atlassianHostDomainUserObjQuery = new BasicDBObject();
			atlassianHostDomainUserObjQuery.put("kendisUserId", oldUserName);

			DBObject atlassianHostDomainUserObj = new BasicDBObject();

			DBCursor cursor = mongoTemplate.getCollection("atlassianHostDomainUser")
					.find(atlassianHostDomainUserObjQuery);
			// Only the first matching document is read and written back; any further documents
			// with the same old name keep it.
			if (cursor.hasNext()) {
				atlassianHostDomainUserObj = cursor.next();
				atlassianHostDomainUserObj.put("kendisUserId", savedUser.getUserName());
				mongoTemplate.getCollection("atlassianHostDomainUser").update(atlassianHostDomainUserObjQuery,
						atlassianHostDomainUserObj);
			}

			savedUser = userRepository.save(savedUser);

			// The principal's cached User is replaced only when the edited user is the signed-in
			// one, so an admin editing someone else leaves the admin's own session as it was.
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

			User logged = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			if (logged.getId().equals(savedUser.getId())) {
				secureUser.getUserContextDTO().getContextMap().put("user", savedUser);
			}

			// getUserWithData runs on the saved user, so the response carries its refreshed group
			// ids, keys and ALM accounts.
			data = getUserWithData(savedUser);
			data.put("isUserNameUpdated", isUserNameUpdated);
			data.put("isPasswordLarge", isPasswordLarge);
			data.put("isPasswordsame", isPasswordsame);
		} catch (Exception e) {
			// Any failure is logged and answers 200 with whatever data held at that point, often
			// an empty map.
			LOGGER.error("updateUserAlmAccount", e);
		}
		return new ResponseEntity(data, HttpStatus.OK);
	}

	/**
	 * OAuth callback for Azure DevOps. The state parameter, prefixed with the signed-in user's id,
	 * keys a ServerCache entry whose JSON holds client id, secret, callback URLs and flow flags.
	 * The outcome, token or error, is written back into that entry, and the browser is redirected
	 * either to the caller's page in the profile flow or to the administration ALM accounts tab.
	 */
	@RequestMapping(value = "alm/oAuth/generateToken", method = RequestMethod.GET)
	@ResponseBody
	public void getAlmAuthToken(HttpServletRequest request, HttpServletResponse response) {
		String error = request.getParameter("error");
		String serverCacheKey = request.getParameter("state");
		// The user id prefix ties the cache entry to the user who started the flow, e.g. user u1
		// returning with state s9 looks up key u1s9; a missing entry redirects to /authError.
		String cacheForProfileKey = UserContextUtil.getUserContext().getLoggedInUser().getId() + serverCacheKey;
		ServerCache serverCache = serverCacheRepository.findByKey(cacheForProfileKey);
		String scheme = request.getScheme();
		String host = request.getHeader("Host");
		String contextPath = request.getContextPath();
		if (!PropertyValidator.isValid(serverCache)) {
			try {
				response.sendRedirect("/authError?error=No cache found against state.&authType=azure");
            } catch (Exception exception) {
                LOGGER.error(StringUtils.getTraceString(exception));
            }
            return;
        }
        // Gson parses into a raw HashMap, so JSON numbers arrive as Double and booleans as
        // Boolean, which the isProfile cast depends on.
        HashMap<String, Object> kv = new Gson().fromJson(serverCache.getValue(), HashMap.class);
		String baseUrl = (String) kv.get("kendisCallback");
		String baseUrlHash = (String) kv.get("kendisCallbackHash");
		boolean isProfile = PropertyValidator.isValid(kv.get("isProfile")) ? (boolean) kv.get("isProfile") : false;
		String almAccountId = (String) kv.get("almAccountId");
		String userId = (String) kv.get("userId");

		// The provider sent an error instead of a code: the message and type tfs are saved into
		// the cache entry and the browser is sent back with errorCode=1.
		if (PropertyValidator.isValid(error)) {
			Gson gson = new Gson();
			kv.put("errorMessage", error);
			kv.put("type", "tfs");
			String jsonauthMapJSON = gson.toJson(kv);
			serverCache.setValue(jsonauthMapJSON);
			serverCacheRepository.save(serverCache);
			String redirectPath;
			if (isProfile) {
				String appendQuery = "profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId=" + userId
						+ "&errorCode=1";
				// The stored callback may already hold a query, so the parameters join with & or
				// ?; the stored hash fragment goes last so it stays after the query, e.g.
				// /page?x=1 with #tab gives /page?x=1&profileKey=...#tab.
				if (baseUrl.contains("?")) {
					redirectPath = baseUrl + "&" + appendQuery + baseUrlHash;
				} else {
					redirectPath = baseUrl + "?" + appendQuery + baseUrlHash;
				}

			} else {
				// The admin flow ignores the stored callback and rebuilds the application's own
				// base URL from the request scheme, Host header and context path.
				baseUrl = scheme + "://" + host + contextPath;
				String query = "/administration?tfskey=" + serverCacheKey + "#almaccounts";
				redirectPath = baseUrl + query;
			}
			try {
				response.sendRedirect(redirectPath);
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		} else {
			String code = request.getParameter("code");
			String clientSecret = (String) kv.get("secretKey");
			String clientId = (String) kv.get("clientId");
			String almBaseUrl = (String) kv.get("almBaseUrl");
			String oAuthCallbackUrl = (String) kv.get("authUrl");

			// With no secret in the cache, the ALM account's stored secret and callback URL are
			// used, but only when that account already holds an Azure token; otherwise
			// clientSecret stays empty.
			if (!PropertyValidator.isValid(clientSecret)) {
				AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
				if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(almAccount.getAzureOAuthToken())) {
					clientSecret = almAccount.getSecretKey();
					oAuthCallbackUrl = almAccount.getAuthUrl();
				}
			}

			try {
				HttpClient httpClient = HttpClients.createMinimal();
				// The token request is a JWT-bearer form: the client secret goes as
				// client_assertion and the authorization code as assertion, each URL-encoded
				// before being added to the form.
				HttpPost post = new HttpPost("https://app.vssps.visualstudio.com/oauth2/token");

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
				params.add(new BasicNameValuePair("client_assertion", URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.toString())));
				params.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer"));
				params.add(new BasicNameValuePair("assertion", URLEncoder.encode(code, StandardCharsets.UTF_8.toString())));
				params.add(new BasicNameValuePair("redirect_uri", oAuthCallbackUrl));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				post.setEntity(entity);
				post.setHeader("Content-Type", "application/x-www-form-urlencoded");

				HttpResponse postResponse = httpClient.execute(post);
				String content = TFSOauth2Filter.convertStreamToString(postResponse.getEntity().getContent());
				JSONObject jsonResponse = new JSONObject(content);

				// A present access_token means success. The AlmAccount built here is not handed to
				// a repository in this method; it serves the tfsUtils calls that read the user's
				// email and organizations, and tfsUtils.cacheToken receives the token response
				// together with the cache entry.
				if (!jsonResponse.isNull("access_token")) {
					AlmAccount almAccount = new AlmAccount();
					almAccount.setId(almAccountId);
					almAccount.setUrl(baseUrl);
					AzureOAuthToken azureOAuthToken = new AzureOAuthToken();
					azureOAuthToken.setAccessToken(jsonResponse.getString("access_token"));
					azureOAuthToken.setRefreshToken(jsonResponse.getString("refresh_token"));
					// expires_in is passed as a string and turned into an expiry by
					// TFSUtils.getAzureTokenExpiry.
					azureOAuthToken.setExpiresAt(TFSUtils.getAzureTokenExpiry(jsonResponse.getString("expires_in")));
					almAccount.setAzureOAuthToken(azureOAuthToken);
					almAccount.setClientId(clientId);
					almAccount.setAuthUrl(oAuthCallbackUrl);
					almAccount.setSecretKey(clientSecret);
					almAccount.setUrl(almBaseUrl);
					// A token obtained through the profile flow is marked as a tagged user's, not
					// as the admin account's.
					if (isProfile) {
						almAccount.setIsTaggedUser(true);
						almAccount.setAdminAlmAcc(false);
					}

					String result = tfsUtils.validateAzureDevopsUser(almAccount);
					String username = null;
					if (PropertyValidator.isValid(result)) {
						TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {
						};
						// The validation answer is read as a flat string map; username stays null
						// when validation returns nothing, and cacheToken is still called.
						Map<String, String> tfsUser = new Gson().fromJson(result, type.getType());
						username = tfsUser.get("emailAddress");
					}

					List<String> organizations = tfsUtils.getOrganizationListFromTFSToken(almAccount);
					tfsUtils.cacheToken(jsonResponse, serverCache, username, organizations);

					// With no stored callback URL no redirect is sent at all, in either flow, and
					// the response stays empty.
					if (PropertyValidator.isValid(baseUrl)) {
						if (isProfile) {
							String query = "profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId="
									+ userId;

							if (baseUrl.contains("?")) {
								baseUrl = baseUrl + "&" + query + baseUrlHash;
							} else {
								baseUrl = baseUrl + "?" + query + baseUrlHash;
							}
							response.sendRedirect(baseUrl);
						} else {
							baseUrl = scheme + "://" + host + contextPath;
							String query = "/administration?tfskey=" + serverCacheKey + "#almaccounts";
							response.sendRedirect(baseUrl + query);
						}

					}
				} else {
					// An answer without access_token is an error; the endpoint's Error and
					// ErrorDescription fields are copied into the cache entry when present, and
					// errorCode stays 1.
					int errorCode = 1;
					if (jsonResponse.has("Error")) {
						kv.put("errorMessage", jsonResponse.get("Error"));
						kv.put("errorDetails", jsonResponse.get("ErrorDescription"));
					}
					Gson gson = new Gson();
					String jsonauthMapJSON = gson.toJson(kv);
					serverCache.setValue(jsonauthMapJSON);
					serverCacheRepository.save(serverCache);

					String resultPath = "";
					if (isProfile) {
						String appendQuery = "profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId="
								+ userId + "&errorCode=" + errorCode;
						if (baseUrl.contains("?")) {
							resultPath = baseUrl + "&" + appendQuery + baseUrlHash;
						} else {
							resultPath = baseUrl + "?" + appendQuery + baseUrlHash;
						}
					} else {
						baseUrl = scheme + "://" + host + contextPath;
						String query = "/administration?tfskey=" + serverCacheKey + "&errorCode=" + errorCode
								+ "#almaccounts";
						resultPath = baseUrl + query;
					}
					try {
						response.sendRedirect(resultPath);
					} catch (IOException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			} catch (UnsupportedEncodingException e) {
				LOGGER.error(String.valueOf(e));
			} catch (Exception ex) {
				int errorCode = 1;
				String errorMessage = "";
				String errorDetails = "";
				if (ex instanceof UnknownHostException) {
					errorCode = 2;
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);
				} else if (ex instanceof HttpResponseException) {
					errorCode = 3;
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);
				} else if (ex instanceof ConnectException) {
					errorCode = 4;
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);
				} else {
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);
				}
				kv.put("errorMessage", errorMessage);
				kv.put("errorDetails", errorDetails);
				Gson gson = new Gson();
				String jsonauthMapJSON = gson.toJson(kv);
				serverCache.setValue(jsonauthMapJSON);
				serverCacheRepository.save(serverCache);
				String resultPath = "";
				if (isProfile) {
					String appendQuery = "profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId="
							+ userId + "&errorCode=" + errorCode;
					if (baseUrl.contains("?")) {
						resultPath = baseUrl + "&" + appendQuery + baseUrlHash;
					} else {
						resultPath = baseUrl + "?" + appendQuery + baseUrlHash;
					}
				} else {
					baseUrl = scheme + "://" + host + contextPath;
					String query = "/administration?tfskey=" + serverCacheKey + "#almaccounts";
					resultPath = baseUrl + query;
				}

                try {
                    response.sendRedirect(resultPath);
                } catch (IOException e) {
                    LOGGER.error(StringUtils.getTraceString(ex));
                }
            }
        }
    }

	/**
	 * Handles the Entra ID OAuth callback: exchanges the authorization code for a token,
	 * caches the result and redirects back to the caller.
	 */
	@RequestMapping(value = "alm/entraId/generateToken", method = RequestMethod.GET)
	@ResponseBody
	public void getAlmEntraIdToken(HttpServletRequest request, HttpServletResponse response) {

		// Follows the same cache lookup, error recording and redirects as getAlmAuthToken; the
		// differences are the directory's token endpoint, the authorization_code grant with client
		// id and secret, and directoryId, which is read from the cache entry and set on the
		// account.
		String error = request.getParameter("error");
		String serverCacheKey = request.getParameter("state");
		// The lookup key is the signed-in user's id followed by state, so the user who completes
		// the flow must be the one who is signed in.
		String cacheForProfileKey = UserContextUtil.getUserContext().getLoggedInUser().getId() + serverCacheKey;
		ServerCache serverCache = serverCacheRepository.findByKey(cacheForProfileKey);
		String scheme = request.getScheme();
		String host = request.getHeader("Host");
		String contextPath = request.getContextPath();

		if (!PropertyValidator.isValid(serverCache)) {

			try {
				response.sendRedirect("/authError?error=No cache found against state.&authType=azure");
			} catch (Exception exception) {
				LOGGER.error(StringUtils.getTraceString(exception));
			}
			return;
		}

		HashMap<String, Object> kv = new Gson().fromJson(serverCache.getValue(), HashMap.class);
		String baseUrl = (String) kv.get("kendisCallback");
		String baseUrlHash = (String) kv.get("kendisCallbackHash");
		boolean isProfile = false;
		// isProfile stays false when the cache entry lacks it; when present it arrives from Gson
		// as a Boolean and is unboxed.
		if (PropertyValidator.isValid(kv.get("isProfile"))) {
			isProfile = (boolean) kv.get("isProfile");
		}
		String almAccountId = (String) kv.get("almAccountId");
		String userId = (String) kv.get("userId");

		if (PropertyValidator.isValid(error)) {

			// Cache the error details
			Gson gson = new Gson();
			kv.put("errorMessage", error);
			kv.put("type", "tfs");
			String jsonauthMapJSON = gson.toJson(kv);
			serverCache.setValue(jsonauthMapJSON);
			serverCacheRepository.save(serverCache);

			String query;
			String redirectPath;
			// Profile flow: errorCode=1 goes on the caller's URL, joined with & or ? as its
			// existing query needs, with the stored hash fragment last.
			if (isProfile) {
				query = "profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId=" + userId
						+ "&errorCode=1";
				if (baseUrl.contains("?")) {
					redirectPath = baseUrl + "&" + query + baseUrlHash;
				} else {
					redirectPath = baseUrl + "?" + query + baseUrlHash;
				}
			} else {
				baseUrl = scheme + "://" + host + contextPath;
				query = "/administration?tfskey=" + serverCacheKey + "#almaccounts";
				redirectPath = baseUrl + query;
			}

			try {
				response.sendRedirect(redirectPath);
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		} else {
			String code = request.getParameter("code");
			// Get the client secret key
			String clientSecret = (String) kv.get("secretKey");
			String clientId = (String) kv.get("clientId");
			String almBaseUrl = (String) kv.get("almBaseUrl");
			String oAuthCallbackUrl = (String) kv.get("authUrl");
			String directoryId = (String) kv.get("directoryId");

			// if clientSecret is not valid then look up in ALM account
			if (!PropertyValidator.isValid(clientSecret)) {

				AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
				if(PropertyValidator.isValid(almAccount) &&
						PropertyValidator.isValid(almAccount.getAzureOAuthToken())){
					clientSecret = almAccount.getSecretKey();
					oAuthCallbackUrl = almAccount.getAuthUrl();

				}
			}
			String content;
			try {
				// Call token endpoint
				HttpClient httpClient = HttpClients.createMinimal();
				// The endpoint is per directory, e.g. directoryId d1 posts to
				// login.microsoftonline.com/d1/oauth2/v2.0/token.
				HttpPost post = new HttpPost("https://login.microsoftonline.com/"+directoryId+"/oauth2/v2.0/token");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("client_id", clientId));
				params.add(new BasicNameValuePair("client_secret", clientSecret));
				params.add(new BasicNameValuePair("grant_type", "authorization_code"));
				params.add(new BasicNameValuePair("code", code));
				params.add(new BasicNameValuePair("redirect_uri", oAuthCallbackUrl));
				// offline_access asks for a refresh_token, which getString below requires; when
				// the field is missing getString throws JSONException, which ends in the errorCode
				// 1 branch.
				params.add(new BasicNameValuePair("scope", "offline_access https://app.vssps.visualstudio.com/.default"));

				UrlEncodedFormEntity entity;
				entity = new UrlEncodedFormEntity(params);
				post.setEntity(entity);
				post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				HttpResponse postResponse = httpClient.execute(post);

				// Get the response
				content = TFSOauth2Filter.convertStreamToString(postResponse.getEntity().getContent());
				JSONObject jsonResponse = new JSONObject(content);
				if (!jsonResponse.isNull("access_token")) {

					AlmAccount almAccount = new AlmAccount();
					almAccount.setId(almAccountId);
					almAccount.setUrl(baseUrl);
					AzureOAuthToken azureOAuthToken = new AzureOAuthToken();
					azureOAuthToken.setAccessToken(jsonResponse.getString("access_token"));
					azureOAuthToken.setRefreshToken(jsonResponse.getString("refresh_token"));
					azureOAuthToken.setExpiresAt(TFSUtils.getAzureTokenExpiry(jsonResponse.getString("expires_in")));
					almAccount.setAzureOAuthToken(azureOAuthToken);
					almAccount.setClientId(clientId);
					almAccount.setAuthUrl(oAuthCallbackUrl);
					almAccount.setSecretKey(clientSecret);
					almAccount.setUrl(almBaseUrl);
					// Only this callback sets directoryId on the account handed to tfsUtils.
					almAccount.setDirectoryId(directoryId);
					if(isProfile){
						almAccount.setIsTaggedUser(true);
						almAccount.setAdminAlmAcc(false);
					}
					String result =tfsUtils.validateAzureDevopsUser(almAccount);
					
					String username = null;
					if(PropertyValidator.isValid(result)) {
						TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {
						};
						Map<String, String> tfsUser = new Gson().fromJson(result, type.getType());
						username = tfsUser.get("emailAddress");
					}
					List<String> organizations = tfsUtils.getOrganizationListFromTFSToken(almAccount);
					tfsUtils.cacheToken(jsonResponse, serverCache,username, organizations);
					if (PropertyValidator.isValid(baseUrl)) {
						String query;
						if (isProfile) {
							query = "profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId=" + userId;
							if (baseUrl.contains("?")) {
								baseUrl = baseUrl + "&" + query + baseUrlHash;
							} else {
								baseUrl = baseUrl + "?" + query + baseUrlHash;
							}
							response.sendRedirect(baseUrl);
						} else {
							baseUrl = scheme + "://" + host + contextPath;
							query = "/administration?tfskey=" + serverCacheKey + "#almaccounts";
							response.sendRedirect(baseUrl + query);
						}
					}



				} else {
					// Same error check as the Azure DevOps callback: the Error and
					// ErrorDescription keys are copied when present, and errorCode stays 1.
					int errorCode = 1;
					if (jsonResponse.has("Error")) {
						kv.put("errorMessage", jsonResponse.get("Error"));
						kv.put("errorDetails", jsonResponse.get("ErrorDescription"));
					}

					// Cache the error details
					Gson gson = new Gson();
					String jsonauthMapJSON = gson.toJson(kv);
					serverCache.setValue(jsonauthMapJSON);
					serverCacheRepository.save(serverCache);

					// Redirect on failure
					String resultPath = "";
					if (isProfile) {
						String query =
								"profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId=" + userId
										+ "&errorCode=" + errorCode;
						if (baseUrl.contains("?")) {
							resultPath = baseUrl + "&" + query + baseUrlHash;
						} else {
							resultPath = baseUrl + "?" + query + baseUrlHash;
						}
					} else {
						baseUrl = scheme + "://" + host + contextPath;
						String query =
								"/administration?tfskey=" + serverCacheKey + "&errorCode=" + errorCode + "#almaccounts";
						resultPath = baseUrl + query;
					}
					try {
						response.sendRedirect(resultPath);

					} catch (IOException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}



			} catch (UnsupportedEncodingException e) {
				LOGGER.error(String.valueOf(e));

			} catch (Exception ex) {
				// Same classification as the other callback: 2 unknown host, 3 HTTP error status,
				// 4 refused connection, 1 otherwise.
				int errorCode = 1;
				String errorMessage = "";
				String errorDetails = "";
				if (ex instanceof UnknownHostException) {
					errorCode = 2;
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);
				} else if (ex instanceof HttpResponseException) {
					errorCode = 3;
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);

				} else if (ex instanceof ConnectException) {
					errorCode = 4;
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);
				} else {
					errorMessage = ex.getMessage();
					errorDetails = StringUtils.getTraceString(ex);
				}
				kv.put("errorMessage", errorMessage);
				kv.put("errorDetails", errorDetails);
				// Cache the error details
				Gson gson = new Gson();
				String jsonauthMapJSON = gson.toJson(kv);
				serverCache.setValue(jsonauthMapJSON);
				serverCacheRepository.save(serverCache);
				String resultPath = "";
				if (isProfile) {
					String query =
							"profileKey=" + serverCacheKey + "&almId=" + almAccountId + "&userId=" + userId
									+ "&errorCode=" + errorCode;
					if (baseUrl.contains("?")) {
						resultPath = baseUrl + "&" + query + baseUrlHash;
					} else {
						resultPath = baseUrl + "?" + query + baseUrlHash;
					}
				} else {
					baseUrl = scheme + "://" + host + contextPath;
					String query = "/administration?tfskey=" + serverCacheKey + "#almaccounts";
					resultPath = baseUrl + query;
				}
				try {
					response.sendRedirect(resultPath);

				} catch (IOException e) {
					LOGGER.error(StringUtils.getTraceString(ex));
				}
			}
		}

	}

	/**
	 * Lists an Azure DevOps organization's projects with a bearer token and only prints the
	 * response to standard output; nothing is returned or stored.
	 */
	public void getProjects(String organizationName, String accessToken) {

		String apiUrl = "https://dev.azure.com/" + organizationName + "/_apis/projects";
		RestTemplate restTemplate = new RestTemplate();

		// Set up the HTTP headers (including the access token)
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Bearer " + accessToken);
		headers.set("Content-Type", "application/json");

		// Create the HTTP entity with headers
		HttpEntity<String> httpEntity = new HttpEntity<>(headers);

		// Make the GET request to the API URL
		ResponseEntity<String> projects = restTemplate.exchange(apiUrl, HttpMethod.GET, httpEntity, String.class);

		// Print or process the retrieved projects
		System.out.println(projects);
	}

	/**
	 * Update user's alm account
	 * 
	 * @param userId
	 * @param param
	 * @return the updated user
	 */
	@RequestMapping(value = "/alm/user/{uid}", method = RequestMethod.PUT)
	@ResponseBody
	public ResponseEntity<Object> updateUserAlmAccount(@PathVariable(value = "uid")
													   String userId, @RequestBody
												   AlmAccUser param) {
		// Loads the user from the path id and fills in secrets the client left out from that
		// user's stored credential for the same ALM account, so a credential can be resubmitted
		// without re-sending its token or password.
		User user = userRepository.findById(userId);
		boolean userJiraAuth = false;
		boolean useAzureAuth = false;
		// The first credential kind present decides the branch: a Jira OAuth token, then an Azure
		// OAuth token, else a password; only the stored field of that kind is copied, and only
		// when the body's is empty.
		if (PropertyValidator.isValid(param.getJiraOauthToken())) {
			userJiraAuth = true;
			if (!PropertyValidator.isValid(param.getJiraOauthToken().getAccessToken())) {

				List<AlmAccUser> almCredentials = user.getAlmCredentials();
				if (PropertyValidator.isValid(almCredentials)) {
					for (AlmAccUser cred : almCredentials) {
						if (cred.getAlmAccId().equals(param.getAlmAccId())) {
							param.setJiraOauthToken(cred.getJiraOauthToken());
							break;
						}
					}
				}
			}
		}else if(PropertyValidator.isValid(param.getAzureOAuthToken())){
			useAzureAuth = true;
			if(!PropertyValidator.isValid(param.getAzureOAuthToken().getAccessToken())){
				List<AlmAccUser> almCredentials = user.getAlmCredentials();
				if(PropertyValidator.isValid(almCredentials)){
					for(AlmAccUser cred : almCredentials){
						if(cred.getAlmAccId().equals(param.getAlmAccId())){
							param.setAzureOAuthToken(cred.getAzureOAuthToken());
							break;
						}
					}
				}
			}
		}
		else if(!PropertyValidator.isValid(param.getAlmPassword())){
			List<AlmAccUser> almCredentials = user.getAlmCredentials();
			if(PropertyValidator.isValid(almCredentials)){
				for(AlmAccUser cred : almCredentials){
					if(cred.getAlmAccId().equals(param.getAlmAccId())){
						param.setAlmPassword(cred.getAlmPassword());
						break;
					}
				}
			}
		}

		// Password credentials only: outside local installs a value not yet in KMS form is
		// decrypted with EncDecUtility and re-encrypted with KMS; a failure there is logged and
		// the value kept as it was.
		if (!userJiraAuth && !useAzureAuth) {
			if (!EncDecUtility.isKMSEncryption(param.getAlmPassword()) && !env.getProperty("isLocalDeployment").equals("true")) {
				try {
					param.setAlmPassword(EncDecUtility.encryptKMS(EncDecUtility.decrypt(param.getAlmPassword())));
				} catch (Exception e) {
					LOGGER.error("Password/Token already encrypted");
				}
			}
			// The value is then tried with EncDecUtility.decrypt; if that throws, it is encrypted
			// with EncDecUtility.encrypt, and a failure of that is only logged.
			try {
				EncDecUtility.decrypt(param.getAlmPassword());
			} catch (Exception e2) {
				try {
					param.setAlmPassword(EncDecUtility.encrypt(param.getAlmPassword()));
				} catch (Exception e1) {
					LOGGER.error("catch again Password/Token already encrypted");
				}
			}
		}

		try {
			// A user with no credential list gets an empty one so the actions below can index and
			// append.
			if (!PropertyValidator.isValid(user.getAlmCredentials())) {
				user.setAlmCredentials(new ArrayList<>());
			}

			// EDIT changes only a credential already held for the account; CREATE changes it when
			// held and appends the body otherwise; DELETE removes the first match. Actions are
			// compared case-sensitively, and any other value saves the user unchanged.
			if ("EDIT".equals(param.getAction())) {
				for (int i = 0; i < user.getAlmCredentials().size(); i++) {
					if (param.getAlmAccId().equals(user.getAlmCredentials().get(i).getAlmAccId())) {
						user.getAlmCredentials().get(i).setAzureOAuthToken(param.getAzureOAuthToken());
						user.getAlmCredentials().get(i).setAlmUsername(param.getAlmUsername());
						user.getAlmCredentials().get(i).setAlmPassword(param.getAlmPassword());
						user.getAlmCredentials().get(i).setIsPatOn(param.getIsPatOn());
						user.getAlmCredentials().get(i).setJiraOauthToken(param.getJiraOauthToken());
						user.getAlmCredentials().get(i).setAuthType(param.getAuthType());
						break;
					}
				}
			} else if ("CREATE".equals(param.getAction())) {
				boolean exists = false;
				for (int i = 0; i < user.getAlmCredentials().size(); i++) {
					if (param.getAlmAccId().equals(user.getAlmCredentials().get(i).getAlmAccId())) {
						exists = true;
						user.getAlmCredentials().get(i).setAlmUsername(param.getAlmUsername());
						user.getAlmCredentials().get(i).setAlmPassword(param.getAlmPassword());
						user.getAlmCredentials().get(i).setIsPatOn(param.getIsPatOn());
						user.getAlmCredentials().get(i).setJiraOauthToken(param.getJiraOauthToken());
						user.getAlmCredentials().get(i).setAzureOAuthToken(param.getAzureOAuthToken());
						user.getAlmCredentials().get(i).setAuthType(param.getAuthType());
						break;
					}
				}
				if (!exists)
					user.getAlmCredentials().add(param);

			} else if ("DELETE".equals(param.getAction())) {
				for (int i = 0; i < user.getAlmCredentials().size(); i++) {
					if (param.getAlmAccId().equals(user.getAlmCredentials().get(i).getAlmAccId())) {
						// Jira OAuth credentials are removed by account alone; others also need
						// equal user names, unless either side has none.
						if (userJiraAuth) {
							user.getAlmCredentials().remove(i);
							break;
						}
						if (!PropertyValidator.isValid(param.getAlmUsername())
								|| !PropertyValidator.isValid(user.getAlmCredentials().get(i).getAlmUsername())) {
							user.getAlmCredentials().remove(i);
							break;
						} else if (param.getAlmUsername().equals(user.getAlmCredentials().get(i).getAlmUsername())) {
							user.getAlmCredentials().remove(i);
							break;
						}

					}
				}
			}
			user = userRepository.save(user);

			// When the edited user is the signed-in one, the session copy gets the same credential
			// list, so later requests in that session see the change.
			SecureUser secureUser =
					(SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			if (loggeduser.getId().equals(user.getId())) {
				loggeduser.setAlmCredentials(user.getAlmCredentials());
			}
		} catch (Exception e) {
			LOGGER.error("updateUserAlmAccount", e);
		}

		// The user is returned even if saving failed, since the exception is only logged.
		return new ResponseEntity<>(user, HttpStatus.OK);
	}

	/**
	 * Validates a Jira connection from the posted JSON map and, when asked, links the Jira account
	 * to this user; with no password in the map, the ALM account's stored password and PAT flag
	 * are used.
	 */
	@RequestMapping(value = "/alm/userconnect/{uid}", method = RequestMethod.PUT)
	@ResponseBody
	public ResponseEntity<Object> updateUserConnectAlmAccount(
			@PathVariable(value = "uid") String userId,
			@RequestBody String payload) {
		User user = userRepository.findById(userId);
		if (PropertyValidator.isValid(payload)) {
			try {
				Gson gson = new Gson();
				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> param = gson.fromJson(payload, T);
				if (!PropertyValidator.isValid(param.get("password"))
						&& PropertyValidator.isValid(param.get("almAccountId"))) {
					AlmAccount editAlm = almAccountRepository.findOne((String) param.get("almAccountId"));
					param.put("password", editAlm.getPassword());
					param.put("isPatOn", editAlm.getIsPatOn());
				}
				// validateJiraUser returns JSON that is parsed below for accountId; a validation
				// failure throws BradevanJiraException and answers 400 with its ALM error.
				String userJson = aLMSyncService.validateJiraUser(param);

				// useConnect is compared as a string with case ignored.
				if ("true".equalsIgnoreCase(
						(String) param.get("useConnect"))) {
					String jiraHostUsername = (String) param.get("jiraHostUsername");
					if (PropertyValidator.isValid(jiraHostUsername)) {
						Type U = new TypeToken<HashMap<String, Object>>() {
						}.getType();
						HashMap<String, Object> myself = gson.fromJson(userJson, U);
						// Goes through the ALMSyncService field, so this is a call on the injected
						// bean; it passes the Jira host id, the host user name, the Jira accountId
						// and this user's name.
						ALMSyncService.saveAtlassianHostDomainUser((String) param.get("jiraHostId"),
								jiraHostUsername,
								(String) myself.get("accountId"),
								user.getUserName());
					}
				}

			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		// The user is returned as loaded; nothing in this handler saves it.
		return new ResponseEntity<>(user, HttpStatus.OK);
	}

	/**
	 * The PUT variant answers only for type jira; any other type gives the 400 invalid-input
	 * error.
	 */
	@RequestMapping(value = { "/alms/{type}" }, method = RequestMethod.PUT)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts(
			@PathVariable(value = "type") String type, @RequestBody String param) {
		try {
			if (type != null && type.equals("jira")) {
				return new ResponseEntity<>(
						aLMSyncService.fetchJiraAccount(true), HttpStatus.OK);
			}
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * The GET variant accepts jira and tfs, and both return the same fetchJiraAccount(true) list.
	 */
	@RequestMapping(value = { "/alm/{type}" }, method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts(
			@PathVariable(value = "type") String type) {
		try {
			if (type != null && (type.equals("jira") || type.equals("tfs"))) {
				return new ResponseEntity<>(
						aLMSyncService.fetchJiraAccount(true), HttpStatus.OK);
			}
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Returns stored issue types for the given accounts and project keys, loading any issue-type
	 * data kept in Mongo storage by reference into each record, plus the Jira fields of the same
	 * accounts.
	 */
	@RequestMapping(value = "/jira-fields", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchFieldsByAlm(
			@RequestBody HashMap<String, List<String>> param) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		List<String> almAccountIds = param.get("almAccountIds");
		List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository
				.findByAlmAccountIdInAndJiraProjectKeyIn(almAccountIds,
						param.get("projectKeys"));
		for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
			if (PropertyValidator.isValid(jpType.getIssueTypesReference()))
				jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
		}
		response.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
		response.put("jiraFields",
				aLMSyncService.retrieveJiraFields(almAccountIds));
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	/**
	 * The body is JSON whose originURL value is handed to the webhook check; a found webhook
	 * answers 200, and no match or a null account id answers the generic 400.
	 */
	@RequestMapping(value = "/webhooks/{accId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWebhook(
			@PathVariable(value = "accId") String accId,
			@RequestBody String originURL) {
		if (accId != null) {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			try {
				HashMap<String, Object> reqbody = g.fromJson(originURL, T);
				AlmAccount almAcc = AlmUtils.getALMAcount(accId, almAccountRepository);
				WebhookResponseVO webhookObj = webHookSyncService.checkJiraWebhookExist(accId, almAcc,
						(String) reqbody.get("originURL"));
				if (PropertyValidator.isValid(webhookObj)) {
					return new ResponseEntity<>(webhookObj, HttpStatus.OK);
				}
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * The raw body is the webhook URL; it is set on the loaded account only for the delete call
	 * and is not handed to a repository here.
	 */
	@RequestMapping(value = "/alm/{accountId}/webhooks/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteWebhook(
			@PathVariable(value = "accountId") String accountId,
			@RequestBody String jiraWebhookUrl) {
		if (accountId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(accountId, almAccountRepository);
			almAcc.setWebhookURL(jiraWebhookUrl);
			return new ResponseEntity<>(webHookSyncService.deleteWebhook(almAcc),
					HttpStatus.OK);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * retrieveProjectWorkflows receives the raw body; an empty body answers 400 without calling
	 * the service.
	 */
	@RequestMapping(value = "/alm/workflows", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getProjectWorkflows(
			@RequestBody String param) {
		if (PropertyValidator.isValid(param)) {
			try {
				return new ResponseEntity<>(aLMSyncService.retrieveProjectWorkflows(param), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		} else {
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("Invalid input parameters");
			almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
			return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Hands out a background result once: the PushResponse stored under requestId is returned and
	 * deleted, along with any payload kept in Mongo storage under its fileReferenceKey. status 0
	 * means a response was found; -1 means nothing is stored under that id yet.
	 */
	@RequestMapping(value = "/poll/{requestId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPollResponse(
			@PathVariable(value = "requestId") String requestId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		PushResponse response = pushResponseRepository
				.findByRequestId(requestId);
		if (PropertyValidator.isValid(response)) {
			if (PropertyValidator.isValid(response.getFileReferenceKey())) {
				// Payloads with contentType JSON come back under data and all others under
				// content, the same keys the inline fields use below.
				if ("JSON".equals(response.getContentType()))
					responseJson.put("data", MongoSyncUtils.retrieveData(response.getFileReferenceKey(), mongoConfig));
				else
					responseJson.put("content", MongoSyncUtils.retrieveData(response.getFileReferenceKey(), mongoConfig));
				// The stored payload is removed right after reading, so a second poll for the same
				// id finds nothing.
				MongoSyncUtils.removeData(response.getFileReferenceKey(), mongoConfig);
			} else {
				responseJson.put("content", response.getContent());
				responseJson.put("data", response.getData());
			}
			responseJson.put("requestId", response.getRequestId());
			responseJson.put("completed",
					response.getResponseCompleted());
			responseJson.put("status", 0);
			pushResponseRepository.delete(response.getId());
		} else {
			responseJson.put("status", -1);
			responseJson.put("requestId", requestId);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Loads the given ALM configuration, asks Jira for the projects with the given keys, and fills
	 * missing project names in the feature filters' link mappings from that answer before saving
	 * the configuration; e.g. a mapping with key ABC and no name gets the name Jira returns for
	 * ABC, while a key Jira did not return stays nameless.
	 */
	@RequestMapping(value = "/alm/projects/{almAccId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getProjectsForKeys(
			@PathVariable(value = "almAccId") String almAccId,
			@RequestBody HashMap<String, Object> param) {
		List<JiraProject> projects = new ArrayList<JiraProject>();
		Set<String> projectKeys = new HashSet<String>();
		AlmConfigurations almConfig = null;
		String almConfigId = "";
		HashMap<String, String> jiraMpById = new HashMap<String, String>();
		if (almAccId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			if (PropertyValidator.isValid(almAcc)) {

				try {
					if (PropertyValidator.isValid(param)) {
						// keys must be a JSON array; it becomes a set, so duplicate keys are asked
						// for once.
						projectKeys = new HashSet<String>((List<String>) param.get("keys"));
						almConfigId = (String) param.get("almConfigId");
						almConfig = almConfigurationsRepository.findOne(almConfigId);
						projects = aLMSyncService.retrieveJiraProjectsByKeys(almAcc, projectKeys);
						for (JiraProject jiraProject : projects) {
							jiraMpById.put(jiraProject.getKey(), jiraProject.getName());
						}
						for (JiraFilter filter : almConfig.getFeatureFilter()) {
							for (BacklogMappingLinks projectLinkMapping : filter.getFeatureLinkMappings()) {
								if (projectLinkMapping.getProjectName() == null
										|| projectLinkMapping.getProjectName().isEmpty()) {
									if (jiraMpById.get(projectLinkMapping.getProjectKey()) != null) {
										projectLinkMapping
												.setProjectName(jiraMpById.get(projectLinkMapping.getProjectKey()));
									}
								}
							}
						}
						almConfigurationsRepository.save(almConfig);
					}
				} catch (BradevanJiraException vJe) {
					LOGGER.error(StringUtils.getTraceString(vJe));
					return new ResponseEntity<>(vJe, HttpStatus.BAD_REQUEST);
				} catch (Exception ex) {
					LOGGER.error(StringUtils.getTraceString(ex));
				}
			}
		}
		// almConfig is still null when the body or account was invalid, so the 200 answer can be
		// empty; non-Jira errors are logged and also end here.
		return new ResponseEntity<>(almConfig, HttpStatus.OK);
	}

	/**
	 * Fetches preview data for a Jira filter. With no requestId in the parameters the result goes
	 * out through PushSender; with one it is saved as a PushResponse for /poll. The HTTP answer
	 * only reports success or the validation error.
	 */
	@RequestMapping(value = "/alm/preview/{almAccId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getDataForPreview(
			@PathVariable(value = "almAccId") String almAccId,
			@RequestBody Object param) {

		if (almAccId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			if (PropertyValidator.isValid(almAcc)) {
				try {
					Map<String, String> paramMap = new HashMap<String, String>();
					// The body arrives either as a JSON string or as an already parsed map
					String classType = param.getClass().getName().toLowerCase();
					if (classType.indexOf("string") > -1) {
						Gson gson = new Gson();
						Type T = new TypeToken<Map<String, Object>>() {
						}.getType();
						paramMap = gson.fromJson((String) param, T);
					} else if (classType.indexOf("map") > -1) {
						paramMap = (Map<String, String>) param;
					}

					String metaMap = paramMap.get("metaMap");
					String fitlers = paramMap.get("filter");
					// itemLink only needs to be present; any value turns on the extra link-type
					// lookup.
					boolean itemsLink = paramMap.get("itemLink") != null;
					Map<String, Object> items = aLMSyncService.retrieveDataAgainstJiraFilterForPreview(fitlers, almAcc,
							paramMap);
					if (itemsLink) {
						items.put("itemLinks", aLMSyncService.retrieveJiraIssueLinkTypesList(almAcc, false));
					}
					ObjectMapper mapper = new ObjectMapper();
					String itemsStr = null;
					// String bodies have itemIds removed before the items are serialised; map
					// bodies keep them.
					if (classType.indexOf("string") > -1) {
						items.remove("itemIds");
					}
					itemsStr = mapper.writeValueAsString(items);
					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("metaMap", metaMap);
						pushJson.put("data", itemsStr);
						// preview_done, type Board and push Self are fixed values set on every
						// preview message.
						pushJson.put("preview_done", "true");
						pushJson.put("type", "Board");
						pushJson.put("push", "Self");
						if (!PropertyValidator.isValid(paramMap.get("requestId")))
							PushSender.sendMsg(pushJson.toString());
						else {
							pushResponseRepository.save(new PushResponse(paramMap.get("requestId"),
									pushJson.toString(), true));
						}
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					HashMap<String, Object> responseJson = new HashMap<String, Object>();
					// When the service reported an error, the account user is validated again, so
					// a credential failure answers 400 with that exception instead of success.
					if (items.get("error") != null) {
						HashMap<String, Object> validationJson = aLMSyncService.validateAlmAccountUser(almAcc, null);
						if (validationJson.containsKey("exception")
								&& validationJson.containsKey("validationFailed")) {
							return new ResponseEntity<>(validationJson.get("exception"),
									HttpStatus.BAD_REQUEST);
						}
					}
					responseJson.put("success", true);
					return new ResponseEntity<>(responseJson, HttpStatus.OK);
				} catch (BradevanJiraException vJe) {
					return new ResponseEntity<>(vJe, HttpStatus.BAD_REQUEST);
				} catch (JsonProcessingException e) {

				}
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * On a cloud domain only one fixed system account may run arbitrary JQL, and other users get
	 * 200 with nothing done; on other domains any signed-in user may.
	 */
	@RequestMapping(value = "/alm/preview-jql", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForPreview(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		String accessDomain = request.getServerName();
		if (SystemUtil.isCloudDomain(accessDomain)) {
			if (UserContextUtil.getUserContext().getLoggedInUser().getUserName().equals("sysadmin@vendor.example")) {
				aLMSyncService.retrieveJQL(param);
			}
		} else {
			aLMSyncService.retrieveJQL(param);
		}
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/preview-jira-{property}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForSprint(
			HttpServletRequest request, @RequestBody Map<String, String> param,
			@PathVariable(value = "property") String property) {
		// The body template's #jql placeholder becomes a clause on the path property, e.g.
		// property sprint and jql "1,2" give sprint IN (1,2) AND issuetype != 'Sub-task'.
		String body = param.get("body");
		body = body.replace("#jql", property + " IN (" + param.get("jql")
				+ ") AND issuetype != 'Sub-task'");

		param.put("body", body);
		param.remove("jql");
		aLMSyncService.retrieveJQL(param);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/preview-meta-by-jira-issues", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForAnyField(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		String body = param.get("body");
		String property = param.get("property");
		if (PropertyValidator.isValid(property)
				&& property.indexOf("customfield_") > -1) {
			// Custom fields use the cf[...] form in JQL, e.g. customfield_10010 becomes cf[10010]
			// and the placeholder becomes "cf[10010] IS NOT EMPTY ".
			property = "cf[" + property.replace("customfield_", "") + "]";
		}
		body = body.replace("#jql", property + " IS NOT EMPTY ");
		param.put("body", body);
		param.remove("jql");
		param.remove("property");
		aLMSyncService.retrieveJQL(param);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/preview-search", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getSearchDataFormJira(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		// The body is sent as posted; only the jql key is dropped from the parameters.
		param.remove("jql");
		aLMSyncService.retrieveJQL(param);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/fetchJiraItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForScore(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		// ids is a comma-separated list, e.g. "10,11" gives Id IN (10,11); pushKey is set to
		// WSJF_DATA before the map goes to retrieveJQL.
		String body = param.get("body");
		body = body.replace("#jql", "Id IN ("
				+ param.get("ids") + ")");

		param.put("body", body);
		param.remove("jql");
		param.put("pushKey", "WSJF_DATA");
		aLMSyncService.retrieveJQL(param);
		System.out.println(request);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	/**
	 * Fetches Jira link types on a new thread and stores them, or an error, as a completed
	 * PushResponse under requestId; the HTTP answer returns at once. An unknown account still
	 * stores an empty completed response, so /poll finds a result while the caller gets 404.
	 */
	@RequestMapping(value = "/alm/linkTypes/{requestId}/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getLinkTypes(@PathVariable("requestId") String requestId,
			@PathVariable("almAccId") String almAccId,HttpServletRequest request) {
		boolean jobStarted = false;
		if (almAccId != null) {
			final AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

			if (PropertyValidator.isValid(almAcc)) {

				new Thread(new Runnable() {
					public void run() {

						HashMap<String, Object> responseJson = new HashMap<>();
						try {
							boolean eagerFetch = false;
							// Any eager parameter, even an empty one, turns eager fetching on.
							if(request.getParameter("eager")!=null) {
								eagerFetch = true;
							}
							responseJson.put("links", aLMSyncService.retrieveJiraIssueLinkTypesList(almAcc,eagerFetch));
						}catch (BradevanJiraException vJe) {
							// Errors still store a links key with an empty list, so the stored
							// result always has that key.
							responseJson.put("links", new ArrayList<Object>());
							responseJson.put("kendisError", vJe.getAlmError());
						} catch (Exception vJe) {
							responseJson.put("links", new ArrayList<Object>());
							responseJson.put("kendisError", vJe);
						}
						pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

					}
				}).start();
				jobStarted = true;
			}
		}
		if(!jobStarted){
			pushResponseRepository.save(new PushResponse(requestId, new HashMap<>(), true));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("ALM account not found");
			almerr.setHttpErrorCode(HttpStatus.NOT_FOUND.value());
			return new ResponseEntity<Object>(almerr, HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/filterList/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getJiraFilterList(@PathVariable("almAccId") String almAccId) {
		if (almAccId != null) {
			final AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

			if (PropertyValidator.isValid(almAcc)) {
				try {
					return new ResponseEntity<Object>(aLMSyncService.retrieveJiraFilterList(almAcc),
							HttpStatus.OK);
				} catch (BradevanJiraException vJe) {
					return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
				}
			}
				
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid ALM account");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Same background pattern as getLinkTypes, storing the Jira filter list under filters; an
	 * unknown account also stores an empty completed response.
	 */
	@RequestMapping(value = "/alm/filterListRefresh/{requestId}/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getJiraFilterListRefresh(@PathVariable("requestId") String requestId,
			@PathVariable("almAccId") String almAccId) {
		boolean jobStarted = false;
		if (almAccId != null) {
			final AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

			if (PropertyValidator.isValid(almAcc)) {
				new Thread(new Runnable() {
					public void run() {

						HashMap<String, Object> responseJson = new HashMap<>();
						try {
							responseJson.put("filters", aLMSyncService.retrieveJiraFilterList4Refresh(almAcc));
						}catch (BradevanJiraException vJe) {
							responseJson.put("filters", new ArrayList<Object>());
							responseJson.put("kendisError", vJe.getAlmError());
						} catch (Exception vJe) {
							responseJson.put("filters", new ArrayList<Object>());
							responseJson.put("kendisError", vJe);
						}
						pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

					}
				}).start();
				jobStarted = true;
			}
		}
		if(!jobStarted){
			pushResponseRepository.save(new PushResponse(requestId, new HashMap<>(), true));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("Invalid ALM account");
			almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
			return new ResponseEntity<Object>(almerr, HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	/**
	 * Unlike the other background handlers, the account is loaded inside the worker thread, so an
	 * unknown account shows up only as kendisError in the stored response. The result holds
	 * boards, issue types with statuses, and the fields JSON.
	 */
	@RequestMapping(value = "/alm/boardAndTypesList/{requestId}/{almAccId}/{projectIdOrKey}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBoardAndTypesList(@PathVariable("requestId") String requestId,
			@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		if (almAccId != null) {
			new Thread(new Runnable() {
				public void run() {

					HashMap<String, Object> responseJson = new HashMap<>();
					try {
						AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
						List<JiraBoard> boardLists = aLMSyncService.retrieveJiraBoardsByProjectId(projectIdOrKey, almAcc);

						JiraProjectStatuses projectTypeWithStatuses = aLMSyncService.retrieveProjectStatusesFromJira(projectIdOrKey, almAcc, null);
						String projectIssueTypesJSON = aLMSyncService.retrieveJiraProjectFieldsJSON(almAcc, projectIdOrKey);

						responseJson.put("boards", boardLists);
						responseJson.put("types", projectTypeWithStatuses.getIssueType());
						responseJson.put("issueTypeFields", projectIssueTypesJSON);

					} catch (BradevanJiraException vJe) {
					 	String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						// A failure replaces the whole map, so results fetched before it, such as
						// boards, are dropped.
						responseJson = new HashMap<>();
						responseJson.put("kendisError", vJe.getAlmError());
					} catch (Exception vJe) {
						 	String err = StringUtils.getTraceString(vJe);
							LOGGER.error(err);
							responseJson = new HashMap<>();
							responseJson.put("kendisError", vJe);
						}
						
					pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

				}
			}).start();
			return new ResponseEntity<Object>(null, HttpStatus.OK);
		}
		pushResponseRepository.save(new PushResponse(requestId, new HashMap<>(), true));
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Parses the body itself, then on a new thread collects the projects on the Jira board, each
	 * with issue types and statuses, the combined fields JSON, and the board's future sprints. The
	 * result is stored as JSON in Mongo storage under a random key, with a PushResponse pointing
	 * to it, and read back through /poll.
	 */
	@RequestMapping(value = "/alm/projectsAndTypesList", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> retrieveProjectAndTypesList(@RequestBody String requestStr) {
		Gson g = new Gson();
		Type T = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T);

		String almAccId = (String) reqbody.get("almAccId");
		String requestId = (String) reqbody.get("requestId");
		String jiraBoardId = (String) reqbody.get("jiraBoardId");
		// kanban counts only when it is the string "1"; for kanban boards no sprints are fetched
		// and kanban=1 goes into the result.
		Boolean iskanban = "1".equals((String) reqbody.get("kanban"));
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String metaMap = (String) reqbody.get("metaMap"); 
		if (almAccId != null) {
			try {
				
				new Thread(new Runnable() {
					public void run() {

						HashMap<String, Object> responseJson = new HashMap<>();
						responseJson.put("push", "Self");
						responseJson.put("type", "Board");
						responseJson.put("metaMap", metaMap);

						AlmAccount almAccount = AlmUtils.getALMAcount(almAccId, almAccountRepository);
						
						try {
							

							// retrieveBoardProjects returns JSON whose values array lists the
							// board's projects by key.
							String boardProjects = importUtil.retrieveBoardProjects(jiraBoardId, almAccount.getUrl(),
									almAccount.getUsername(), almAccount.getPassword(), almAccount);

							List<JiraProject> jiraProjects = new ArrayList<>();
							List<String> jiraProjectsKeys = new ArrayList<>();
							JSONObject jsonProjectListObject = new JSONObject(); 
							JSONArray jsonProjectList = new JSONArray();
							
							if (PropertyValidator.isValid(boardProjects)) {

								JSONObject boardProjectsObject = new JSONObject(boardProjects);
								JSONArray boardProjectsArray = boardProjectsObject.getJSONArray("values");

								// A project that fails with a Jira error is logged and skipped;
								// the loop carries on with the rest.
								for (int i = 0; i < boardProjectsArray.length(); i++) {
									try {
										JSONObject projectObject = boardProjectsArray.getJSONObject(i);
										String projectKey = projectObject.getString("key");

										JiraProject project = aLMSyncService.retrieveJiraProjectWithDetails(projectKey,
												almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(),
												almAccount);
										JiraProjectStatuses projectTypeWithStatuses = aLMSyncService.retrieveProjectStatusesFromJira(projectKey, almAccount, null);
										project.setIssueTypes(projectTypeWithStatuses.getIssueType());

										jiraProjects.add(project);
										jiraProjectsKeys.add(projectKey);
										
										String JiraProjectFieldsJSON = aLMSyncService.retrieveJiraProjectFieldsJSON(almAccount, projectKey);
										JSONObject jsonObject = new JSONObject(JiraProjectFieldsJSON);
										
										JSONArray projectsArray = (JSONArray) jsonObject.get("projects");
										// Only the first entry of each fields answer's projects
										// array is kept, giving one entry per project in the
										// combined projects JSON.
										if(PropertyValidator.isValid(projectsArray)&&!projectsArray.isNull(0)){
											jsonProjectList.put(projectsArray.get(0));
										}
									} catch (BradevanJiraException e) {
										String err = StringUtils.getTraceString(e);
										LOGGER.error(err);
									}

								}
								jsonProjectListObject.put("projects", jsonProjectList);
								responseJson.put("jiraProjects", jiraProjects);
								responseJson.put("projectIssueTypes", jsonProjectListObject.toString());
							 	
							}

							
						
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception vJe) {
								String err = StringUtils.getTraceString(vJe);
								LOGGER.error(err);
								responseJson.put("kendisError", vJe);
							}
							// Sprints are fetched in their own try, so a failure in the project
							// part still leaves sprints in the result, and the other way round.
							try {
								List<JiraSprint> jiraBoardSprints = null;
								
								if(iskanban){
									jiraBoardSprints = new ArrayList<JiraSprint>();	
									responseJson.put("kanban", "1");
								} else {
									jiraBoardSprints = aLMSyncService.retrieveFutureSprintsForJiraBoard(jiraBoardId, almAccount, sessionBoardId);
								}
								responseJson.put("jiraBoardSprints", jiraBoardSprints);
							} catch (Exception vJe) {
								String err = StringUtils.getTraceString(vJe);
								LOGGER.error(err);
								responseJson.put("kendisError", vJe);
							}
								

						Gson gson=new Gson();
						String responseContent = gson.toJson(responseJson);

						PushResponse pushResponse = new PushResponse();
						pushResponse.setRequestId(requestId);
						pushResponse.setCompletion(1.0f);
						pushResponse.setResponseCompleted(true);
						String fileReferenceKey =  UUID.randomUUID().toString();
						pushResponse.setFileReferenceKey(fileReferenceKey);
						// The payload is written to Mongo storage before the PushResponse is
						// saved, so a poll that finds the response can already read the payload.
						MongoSyncUtils.storeData(fileReferenceKey, responseContent, mongoConfig);
					
						pushResponseRepository.save(pushResponse);

					}
				}).start();
				// The empty map answers at once; the real result comes only through /poll.
				return new ResponseEntity<Object>(new HashMap<Object, Object>(), HttpStatus.OK);

			}catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
			}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());

		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * fields=true with local=true first tries issue types already stored for the account and
	 * project, falling back to a live Jira field lookup; fields=true alone returns the raw fields
	 * JSON; otherwise the project's issue types come from Jira.
	 */
	@RequestMapping(value = "/alm/{almAccId}/projects/{projectIdOrKey}/types", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectTypes(HttpServletRequest request,@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		if (almAccId != null) {
			try {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				if("true".equals(request.getParameter("fields"))) {
					if("true".equals(request.getParameter("local"))) {
						HashMap<String, Object> responseJson = new HashMap<>();
						// The double-brace initializer makes a one-element list holding the path's
						// project key; the service fills responseJson under jiraProjectIssueTypes.
						releaseTrainServiceImpl.fetchJiraIssueTypes(almAcc.getId(), new ArrayList<String>() {{add(projectIdOrKey);}}, responseJson );
						@SuppressWarnings("unchecked")
						List<JiraProjectIssueTypes> project = (List<JiraProjectIssueTypes>) responseJson.get("jiraProjectIssueTypes");
						
						if(PropertyValidator.isValid(project)&&project.size()>0&&PropertyValidator.isValid(project.get(0).getIssueTypes())) {
							
							return new ResponseEntity<Object>(project.get(0),HttpStatus.OK);
						} else {
							Object fields = aLMSyncService.retrieveJiraProjectFields(almAcc, projectIdOrKey, true, true);
							return new ResponseEntity<Object>(fields,HttpStatus.OK);
						}
					} else {
						String JiraProjectFieldsJSON = aLMSyncService.retrieveJiraProjectFieldsJSON(almAcc, projectIdOrKey);
						return new ResponseEntity<Object>(JiraProjectFieldsJSON,HttpStatus.OK);	
					}
				}else {
					JiraProject project = aLMSyncService.retrieveJiraProjectWithDetails(projectIdOrKey,
							almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(), almAcc);

				List<JiraIssueType> typesList = project.getIssueTypes();

				return new ResponseEntity<Object>(typesList, HttpStatus.OK);
				}
			}catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
			}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());

		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Statuses for one project straight from Jira; a Jira error answers 400 with its ALM error, or
	 * the exception itself when that is null.
	 */
	@RequestMapping(value = "/alm/{almAccId}/projects/{projectIdOrKey}/statuses", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectStatuses(HttpServletRequest request,@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		if (almAccId != null) {
			try{
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);				
					
			return new ResponseEntity<Object>(aLMSyncService.retrieveProjectStatusesFromJira(projectIdOrKey, almAcc, null),
					HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
		}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());

		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * The path reads e.g. /alm/load-statuses or /alm/sync-statuses. load- returns stored statuses
	 * (by ALM account for an ALM backlog, by session otherwise) and syncs only when none are
	 * stored; sync- always syncs; any other prefix fetches the first project's statuses from Jira
	 * without storing them.
	 */
	@RequestMapping(value = "/alm/{action}statuses", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> laodProjectStatuses(HttpServletRequest request,@PathVariable("action") String action,  @RequestBody ResyncParamsVO syncUtils) {

		try {
		
			boolean sync = false;
			Set<String> keys = syncUtils.projects.keySet();
			AlmAccount alm = syncUtils.almConfigurations.getAlmAccount();
			
			if("load-".equals(action)) {
				  List<Status> statuses = null;
				  if(syncUtils.isAlmBacklog){
					  statuses = statusRepository.findByJiraProjKeyInAndAlmId(syncUtils.projects.keySet(),   alm.getId());
				  }else{
					  statuses = statusRepository.findByJiraProjKeyInAndSessionId(syncUtils.projects.keySet(),  syncUtils.session.getId());					 
				  }
				  if(PropertyValidator.isValid(statuses)) {
					  return new ResponseEntity<Object>(statuses, HttpStatus.OK);
				  }
				  sync = true;
			}else if("sync-".equals(action))
				sync = true;

			AlmAccount almAcc = AlmUtils.getALMAcount(alm.getId(),   almAccountRepository);
			
			if(sync) {
				// The client's configuration is replaced by one built from the repository copy of
				// the account before syncing.
				syncUtils.almConfigurations = new AlmConfigurations(almAcc);
				return new ResponseEntity<Object>(releaseTrainServiceImpl.syncJiraStatuses(syncUtils,   true), HttpStatus.OK);
			} else 
				return new ResponseEntity<Object>(aLMSyncService.retrieveProjectStatusesFromJira(keys.iterator().next(), almAcc, null),
						HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
		} 
	}

	/**
	 * Method to retrieve the versions of each given Jira project
	 * @param almAccId
	 * @param projectKeys comma-separated project keys
	 * @return
	 */
	@RequestMapping(value = "/alm/projectVersions/{almAccId}/{projectKeys}/bulk", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectVersion(@PathVariable("almAccId") String almAccId,
			@PathVariable("projectKeys") String projectKeys) {

		// projectKeys is comma-separated, e.g. "A,B" makes two Jira calls and answers {A:
		// versions, B: versions}; a project returned as null is left out, and the first Jira error
		// aborts the request with 400.
		HashMap<String, List<JiraVersion>> projectVersions = new HashMap<String, List<JiraVersion>>();
		JiraProject project;
		AlmAccount almAcc;
		List<JiraVersion> typesList;

		if (almAccId != null) {

			try {
				almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				String[] projectKeysArr = projectKeys.split(",");

				for (String projectKey : projectKeysArr) {
					project = aLMSyncService.retrieveJiraProjectWithDetails(projectKey, almAcc.getUrl(),
							almAcc.getUsername(), almAcc.getPassword(), almAcc);
					if (project != null) {
						typesList = project.getVersions();
						projectVersions.put(projectKey, typesList);
					}
				}

				return new ResponseEntity<Object>(projectVersions, HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}

		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Retrieve Bulk Project Type in Jira.
	 *
	 * @param almAccId    the alm acc id
	 * @param projectKeys the comma-separated project keys
	 * @return the response entity
	 */
	@RequestMapping(value = "/alm/{almAccId}/projects/{projectKeys}/bulktypes", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBulkProjectsItemTypes(@PathVariable("almAccId") String almAccId,
			@PathVariable("projectKeys") String projectKeys) {

		// Like retrieveProjectVersion but collects issue types per key, e.g. "A,B" answers {A:
		// types, B: types}; the first Jira error aborts with 400.
		HashMap<String, List<JiraIssueType>> itemTypes = new HashMap<String, List<JiraIssueType>>();
		JiraProject project;
		AlmAccount almAcc;
		List<JiraIssueType> typesList;
		if (almAccId != null) {

			try {

				almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				String[] projectKeysArr = projectKeys.split(",");

				for (String projectKey : projectKeysArr) {
					project = aLMSyncService.retrieveJiraProjectWithDetails(projectKey, almAcc.getUrl(),
							almAcc.getUsername(), almAcc.getPassword(), almAcc);
					typesList = project.getIssueTypes();
					itemTypes.put(projectKey, typesList);

				}
				return new ResponseEntity<Object>(itemTypes, HttpStatus.OK);

			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}

		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Every exception, not only Jira errors, answers 400 with the exception object as the body.
	 */
	@RequestMapping(value = "/alm/boardList/{almAccId}/{projectIdOrKey}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBoardList(@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				return new ResponseEntity<Object>(aLMSyncService.retrieveJiraBoardsByProjectId(projectIdOrKey, almAcc),
						HttpStatus.OK);
				
			
				
			} catch (Exception e) {
				return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/sprintList/{requestId}/{almAccId}/{jiraBoardId}/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveSprintList(@PathVariable("requestId") final String requestId,
			@PathVariable("almAccId") final String almAccId, @PathVariable("jiraBoardId") final String jiraBoardId,
			@PathVariable("sessionBoardId") final String sessionBoardId) {
		if (almAccId != null) {

			// The sprints are fetched in the background; the result is stored as a push response under requestId
			new Thread(new Runnable() {
				// The path parameters are final so this anonymous Runnable can capture them; the
				// account is loaded on the worker thread, and the result or error lands under
				// requestId.
				public void run() {
					HashMap<String, Object> responseJson = new HashMap<String, Object>();
					AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
					try {
						responseJson.put("jiraBoardSprints", aLMSyncService
								.retrieveFutureSprintsForJiraBoard(jiraBoardId, almAcc, sessionBoardId));

						
					} catch (BradevanJiraException vJe) {
						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe.getAlmError());
					} catch (Exception vJe) {

						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe);
					}

					pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

				}
			}).start();

			return new ResponseEntity<Object>(null, HttpStatus.OK);

		}

		pushResponseRepository.save(new PushResponse(requestId, new HashMap<String, Object>(), true));
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Retrieve Jira Board Config
	 * @param requestId
	 * @param almAccId
	 * @param jiraBoardId
	 * @param sessionBoardId
	 * @return
	 */
	@RequestMapping(value = "/alm/boardconfig/{requestId}/{almAccId}/{jiraBoardId}/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveJiraBoardConfig(@PathVariable("requestId") final String requestId,
			@PathVariable("almAccId") final String almAccId, @PathVariable("jiraBoardId") final String jiraBoardId,
			@PathVariable("sessionBoardId") final String sessionBoardId) {
			// Same background pattern; the board configuration is read with the account's user
			// name and password, passing null as the second argument.
			if (almAccId != null) {

			new Thread(new Runnable() {
				public void run() {
					HashMap<String, Object> responseJson = new HashMap<String, Object>();
					AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
					try {
						JiraBoardConfig jiraBoardConfig= importUtil
								.retrieveJiraBoardConfig(jiraBoardId, null, almAcc.getUsername(), almAcc.getPassword(), almAcc);
						responseJson.put("jiraBoardConfig",jiraBoardConfig);
					} catch(BradevanJiraException vJe) {
						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe.getAlmError());
					}

					catch (Exception vJe) {

						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe);
					}

					pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

				}
			}).start();

			return new ResponseEntity<Object>(null, HttpStatus.OK);

		}

		pushResponseRepository.save(new PushResponse(requestId, new HashMap<String, Object>(), true));
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Retrieve Board Sprints
	 * @param almAccId
	 * @param jiraBoardIds
	 * @return
	 */
	@RequestMapping(value = "/alm/sprintList/{almAccId}/{jiraBoardIds}/bulk", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBoardSprints(@PathVariable("almAccId") String almAccId,
			@PathVariable("jiraBoardIds") String jiraBoardIds) {
		// jiraBoardIds is comma-separated; each board gets its future sprints for editing, keyed
		// by board id, and the first Jira error aborts with 400.
		HashMap<String, List<JiraSprint>> boardSprints = new HashMap<String, List<JiraSprint>>();
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				String[] boards = jiraBoardIds.split(",");
				for (String board : boards) {

					boardSprints.put(board,
							aLMSyncService.retrieveFutureSprintsForJiraBoardForEdit(board, almAcc));
				}

			} catch (BradevanJiraException vJe) {

				return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe,
						HttpStatus.BAD_REQUEST);
			}

			return new ResponseEntity<Object>(boardSprints, HttpStatus.OK);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/projectList/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectList(@PathVariable("almAccId") String almAccId) {
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				// Lists the account's Jira projects; a Jira error answers 400 with its ALM error.
				return new ResponseEntity<Object>(aLMSyncService.retrieveJiraProjectList(almAcc), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Method to register a webhook for the ALM account
	 * @param almAccId
	 * @return
	 */
	@RequestMapping(value = "/alm/{almAccId}/webhooks", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createWebhook(@PathVariable("almAccId") String almAccId) {
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				// Registers a webhook for the account through the webhook service and returns its
				// answer.
				return new ResponseEntity<Object>(webHookSyncService.createWebhook(almAcc), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/link", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Object> linkAlmAccounts(@RequestBody AlmAccount almaccount) {

		if (PropertyValidator.isValid(almaccount)) {
			try {
				// Links the posted account through the service; a Jira error answers 400 with its
				// ALM error.
				return new ResponseEntity<Object>(aLMSyncService.linkJiraAccount(almaccount), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/board", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Object> retrieveBoard(@RequestBody String param) {

		// The raw body goes to the service unparsed; only a null body is rejected.
		if (param != null) {
			return new ResponseEntity<Object>(aLMSyncService.retrieveBoard(param), HttpStatus.OK);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Saving filters is not supported; always answers with 405
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/alm/filter", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Object> saveFilters(@RequestBody String param) {

	return new ResponseEntity<Object>(null, HttpStatus.METHOD_NOT_ALLOWED);
	}

	/**
	 * API to save the server cache
	 * 
	 * @param _serverCache
	 * @return
	 */
	@RequestMapping(value = "/serverCache/set", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> setServerCache(@RequestBody ServerCache _serverCache) {
		// Upsert by key: an existing entry keeps its id and takes the posted value, otherwise the
		// posted object is saved as a new entry.
		ServerCache server;
		ServerCache _server = serverCacheRepository.findByKey(_serverCache.getKey());
		if (PropertyValidator.isValid(_server)) {
			_server.setValue(_serverCache.getValue());
			server = serverCacheRepository.save(_server);
		} else {
			server = serverCacheRepository.save(_serverCache);
		}
		return new ResponseEntity<Object>(server, HttpStatus.OK);
	}

	/**
	 * API to read a server cache entry
	 * @param key
	 * @return
	 */
	@RequestMapping(value = "/serverCache/get/{key}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getServerCache(@PathVariable("key") String key) {
		// Returns the entry, or a null body when the key is unknown.
		ServerCache server = serverCacheRepository.findByKey(key);
		return new ResponseEntity<Object>(server, HttpStatus.OK);
	}

	/**
	 * API to read a server cache entry and delete it
	 * @param key
	 * @return
	 */
	@RequestMapping(value = "/serverCache/getAndDelete/{key}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getAndDeleteServerCache(@PathVariable("key") String key) {
		// Read before delete, so the caller gets the entry once and later calls for the same key
		// get a null body.
		ServerCache server = serverCacheRepository.findByKey(key);
		serverCacheRepository.deleteByKey(key);
		return new ResponseEntity<Object>(server, HttpStatus.OK);
	}

	/**
	 * Validates Jira access from a connection form and returns the Jira fields for a preview.
	 * Secrets the client left out are filled from storage: in the profile flow from the signed-in
	 * user's saved credential, in the admin flow from the ALM account record. Cloud and OAuth 2.0
	 * tokens are rebuilt from the token map, and for cloud the site URL comes from the account's
	 * accessible resources.
	 */
	@RequestMapping(value = "/alm/fieldList", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getPingJiraFields(
			@RequestBody String payload) {

		if (PropertyValidator.isValid(payload)) {
			try {
				Gson gson = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> param = gson.fromJson(payload, T.getType());

				String almAccountId = (String) param.get("almAccountId");
				String isProfile = (String) param.get("isProfile");
				// A missing isProfile marks an admin-level account; any present value, even
				// "false", sets isAdminAlmAcc to false.
				if (isProfile == null){
					isProfile = "false";
					param.put("isAdminAlmAcc", true);
				}
				else{
					param.put("isAdminAlmAcc", false);
				}

				AlmAccount almAccount=null;

				if(PropertyValidator.isValid(isProfile) && isProfile.equals("true")) { //for usercredential

					if (PropertyValidator.isValid(param.get("jiraOauthToken"))) {
						Map<String, String> jiraOauthTokenMap = new Gson().fromJson((String) param.get("jiraOauthToken"), Map.class);

						// The stored token is used only when the client sent neither a private key
						// nor an access token.
						if (!PropertyValidator.isValid(jiraOauthTokenMap.get("privateKey")) && !PropertyValidator.isValid(jiraOauthTokenMap.get("accessToken"))) {

							SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
							User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

							User user = userRepository.findById(loggeduser.getId());
							List<AlmAccUser> almCredentials = user.getAlmCredentials();
							if (PropertyValidator.isValid(almCredentials)) {
								for (AlmAccUser cred : almCredentials) {
									if (cred.getAlmAccId().equals(almAccountId)) {
										if (PropertyValidator.isValid(cred.getJiraOauthToken())) {
											param.put("jiraOauthToken", cred.getJiraOauthToken().toString());

											// For an OAuth 2.0 server token the owning user's id
											// also goes along as OAuthTokenOwnerUserId.
											if (JiraOauthToken.ServerAuthType.AUTH_2_0.equals(cred.getJiraOauthToken().getServerAuthType())) {
												param.put("OAuthTokenOwnerUserId", user.getId());
											}
										}
										break;
									}
								}
							}
						}

						if (JiraUtils.getBooleanValue(jiraOauthTokenMap.get("isCloud"))) {
							almAccount = new AlmAccount();

							if (PropertyValidator.isValid(almAccountId)) {
								AlmAccount editAlm = almAccountRepository.findOne(almAccountId);
								param.put("jiraAuthRedirectURL", String.valueOf(editAlm.getJiraAuthRedirectURL()));
								almAccount = editAlm;
							}
							// Parsed again because param may now hold the stored token instead of
							// the client's.
							jiraOauthTokenMap = new Gson().fromJson((String) param.get("jiraOauthToken"), Map.class);
							JiraOauthToken jiraOauthToken = JiraUtils.parseJiraAuthTokenMap(jiraOauthTokenMap);
							almAccount.setJiraOauthToken(jiraOauthToken);

							param.put("url", ALMSyncServiceImpl.getJiraAccessibleResource(almAccount, "url"));
							if (PropertyValidator.isValid(almAccount.getJiraOauthToken()))
								param.put("jiraOauthToken", almAccount.getJiraOauthToken().toString());
							else
								param.put("jiraOauthToken", "");
						}
					} else if (!PropertyValidator.isValid(param.get("password")) && PropertyValidator.isValid(almAccountId)) {

						SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
						User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

						User user = userRepository.findById(loggeduser.getId());
						List<AlmAccUser> almCredentials = user.getAlmCredentials();
						if (PropertyValidator.isValid(almCredentials)) {
							for (AlmAccUser cred : almCredentials) {
								if (cred.getAlmAccId().equals(almAccountId)) {
									param.put("password", cred.getAlmPassword());
									param.put("isPatOn",cred.getIsPatOn());
									break;
								}
							}
						}
					}
				}
				else { //for preference
					almAccount = new AlmAccount();

					if(PropertyValidator.isValid(param.get("jiraOauthToken"))) {
						Map<String, String> jiraOauthTokenMap = new Gson().fromJson((String) param.get("jiraOauthToken"), Map.class);

						if (PropertyValidator.isValid(almAccountId)) {

							AlmAccount editAlm = almAccountRepository.findOne(almAccountId);
							almAccount = editAlm;
							if (!PropertyValidator.isValid(param.get("jiraAuthRedirectURL")))
								param.put("jiraAuthRedirectURL", String.valueOf(editAlm.getJiraAuthRedirectURL()));

							// Admin flow: an incomplete OAuth 2.0 token, or any other token
							// without a private key or with an incomplete cloud token, is replaced
							// by the account's stored token; the OAuth 2.0 case also records the
							// signed-in user as token owner.
							if (JiraOauthToken.ServerAuthType.AUTH_2_0.name().equals(jiraOauthTokenMap.get("serverAuthType"))
									&& JiraUtils.isInCompleteJiraAuthToken(jiraOauthTokenMap, Constants.JIRA_SERVER_AUTH_2_TOKEN_ATTRIBUTES)) {
								param.put("jiraOauthToken", editAlm.getJiraOauthToken().toString());
								almAccount.setOAuthTokenOwnerUserId(UserContextUtil.getUserContext().getLoggedInUser().getId());
							}
							else if(!JiraOauthToken.ServerAuthType.AUTH_2_0.name().equals(jiraOauthTokenMap.get("serverAuthType"))
									&& (!PropertyValidator.isValid(jiraOauthTokenMap.get("privateKey")) ||
									(JiraUtils.getBooleanValue(jiraOauthTokenMap.get("isCloud")) && JiraUtils.isInCompleteJiraAuthToken(jiraOauthTokenMap, Constants.JIRA_CLOUD_AUTH_TOKEN_ATTRIBUTES)))){
								param.put("jiraOauthToken", editAlm.getJiraOauthToken().toString());
							}
						}
						// Parsed again so the checks below see the token that will actually be
						// sent.
						jiraOauthTokenMap = new Gson().fromJson((String) param.get("jiraOauthToken"), Map.class);

						if (JiraUtils.getBooleanValue(jiraOauthTokenMap.get("isCloud")) || JiraOauthToken.ServerAuthType.AUTH_2_0.name().equals(jiraOauthTokenMap.get("serverAuthType"))) {
							JiraOauthToken jiraOauthToken = JiraUtils.parseJiraAuthTokenMap(jiraOauthTokenMap);
							almAccount.setJiraOauthToken(jiraOauthToken);
							if (PropertyValidator.isValid(almAccount.getJiraOauthToken()))
								param.put("jiraOauthToken", almAccount.getJiraOauthToken().toString());
							else
								param.put("jiraOauthToken", "");

							if(JiraUtils.getBooleanValue(jiraOauthTokenMap.get("isCloud"))){
								param.put("url", ALMSyncServiceImpl.getJiraAccessibleResource(almAccount, "url"));
							}
						}
					}
					else if (!PropertyValidator.isValid(param.get("password"))
							&& PropertyValidator.isValid(almAccountId)) {
						AlmAccount editAlm = almAccountRepository.findOne(almAccountId);

						param.put("password", editAlm.getPassword());
						param.put("isPatOn",editAlm.getIsPatOn());
					}
				}

				// The credentials are validated first; a failure throws BradevanJiraException and
				// answers 400 before any field lookup.
				aLMSyncService.validateJiraUser(param);


				String[] jiraFields = {(String) param.get("url"), (String) param.get("username"), (String) param.get("password")};

				 return new ResponseEntity(
						 aLMSyncService.retrieveJiraFields4Preview(param),
						 HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		else{
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("Invalid payload");
			almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
			return new ResponseEntity(almerr,
					HttpStatus.BAD_REQUEST);
		}
		
	}

	@RequestMapping(value = "/alm/search/{almAccId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> searchJiraIssues(
			@PathVariable("almAccId") String almAccId, @RequestBody String param) {
		if (almAccId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			if(PropertyValidator.isValid(almAcc) && PropertyValidator.isValid(param)) {
				try {
					JSONObject requestBody = new JSONObject(param);
					// backslashes and quotes are escaped so the search text stays inside the JQL string literal
					String jql = "summary ~ \"" + requestBody.getString("searchString").replace("\\", "\\\\").replace("\"", "\\\"") + "\" ";

					// A search string that is itself a valid Jira key replaces the summary search
					// with an exact key match, e.g. ABC-12 gives key="ABC-12".
					if (AlmUtils.isValidJiraKey(requestBody.getString("searchString"))) {
						jql = " key=\"" + requestBody.getString("searchString") + "\" ";
					}
					String projectId = null;
					String flaggedField = null;
					if (!requestBody.isNull("projId")) {
						projectId = requestBody.getString("projId");
					}
					if (!requestBody.isNull("flaggedField")) {
						flaggedField = requestBody.getString("flaggedField");
					}
					if (PropertyValidator.isValid(projectId)) {
						// projId is appended as given, e.g. 10000 adds AND project = 10000.
						jql += " AND project = " + projectId;
					}

					// itemTypeTobeConvertedInto is required; getString throws JSONException when
					// it is absent, which is logged and answers the generic 400.
					String itemTypeTobeConvertedInto = requestBody.getString("itemTypeTobeConvertedInto");
					List<JiraIssue> result = aLMSyncService.retrieveDataAgainstJiraJql(jql, almAcc, itemTypeTobeConvertedInto, flaggedField);

					return new ResponseEntity(result, HttpStatus.OK);
				} catch (BradevanJiraException vJe) {
					return new ResponseEntity(vJe, HttpStatus.BAD_REQUEST);
				} catch (JSONException e) {
					LOGGER.error("FAILED: searchJiraIssues ", e);
				}
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity(almerr,
				HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/projectsAndLinks/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectAndLinkTypes(
			@PathVariable("almAccId") String almAccId) {
		// Link types and project list for one account, fetched one after the other; a Jira error
		// in either answers 400.
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (almAccId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				responseJson.put("linkTypes",
						aLMSyncService.retrieveJiraIssueLinkTypesList(almAcc, false));
				responseJson.put("projectList", aLMSyncService.retrieveJiraProjectList(almAcc));
				return new ResponseEntity(responseJson, HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity(almerr,
				HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/{almAccId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraUsers(
			@PathVariable("almAccId") String almAccId, @RequestBody String param) {
		// Always answers 400 with the fixed message pointing to the Jira search API.
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid request payload. Refer to the REST API (/rest/api/3/search/jql) documentation and try again. ");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/app/version")
	public String getAppVersion() {
		return SystemUtil.getAppVersion();
	}

	/**
	 * Toggles enableArt on the current company only on hosts that are neither production cloud nor
	 * local installs, returning the saved value; elsewhere the body is null. Any value other than
	 * "true", case ignored, turns it off.
	 */
	@RequestMapping(value = "/app/art/{enable}")
	public Boolean enableArt( @PathVariable("enable") String enabled,  HttpServletRequest request) {
		if((!SystemUtil.isProductionCloudDomain(request.getServerName()) && !env.getProperty("isLocalDeployment").equals("true") )) {
			Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
			if ("true".equalsIgnoreCase(enabled)){
				company.setEnableArt(true);
			}
			else{
				company.setEnableArt(false);
			}
			company = companyRepository.save(company);

			return company.isEnableArt();
		}
		else {
			return null;
		}
	}

	/**
	 * Health probe: Mongo's dbStats answer carries ok equal to 1 when the database responds,
	 * giving 200 with the replica state text; otherwise, or on any exception, 400 with "error".
	 */
	@RequestMapping(value = "/app/health")
	public @ResponseBody ResponseEntity<Object>  getReplicaState1(HttpServletRequest request) {
		boolean healthy = false;
		try{
			long startTime = System.currentTimeMillis();
			long threadId = Thread.currentThread().getId();

			LOGGERHEALTH.info("health check test thread Id:"+threadId+" Node Id:"+SystemUtil.getReplicaState());
			boolean elb = "true".equals(request.getParameter("elb"));

			Object result = mongoTemplate.getDb().getStats().get("ok");
			// ok may be decoded as Double or Integer, so both 1.0 and 1 are accepted.
			if (result.equals(1.0) || result.equals(1)){
				healthy = true;
				if(elb){
					//if this hit comes from ELB then only update
					//the last active
					WebHookSyncServiceImpl.elbLastActive = System.currentTimeMillis();
				}
				// Elapsed time is logged in seconds, e.g. 250 ms prints 0.25.
				LOGGERHEALTH.info("health check success ELB:"+elb+" thread Id:"+threadId+" Node Id:"+SystemUtil.getReplicaState() + " in (seconds) :" + ((System.currentTimeMillis() - startTime) / 1000.0f));
			}
			else {
				LOGGERHEALTH.error("health check Failed **** thread Id:"+threadId+" Node Id:" + SystemUtil.getReplicaState()  + " in (seconds) :" + ((System.currentTimeMillis() - startTime) / 1000.0f));
			}
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		if (healthy){
			return new ResponseEntity(SystemUtil.getReplicaState(),
					HttpStatus.OK);
		}
		return new ResponseEntity("error",
				HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/app/loggedin")
	public String getLoggedInInfo() {
		// Returns the signed-in user name, or an empty body when there is no context or user.
		if(UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null) {
			return  UserContextUtil.getUserContext().getLoggedInUser().getUserName();
		}
		else return null;
	}

	/**
	 * Resets one part of the current company's customization: color restores header color #09c199,
	 * logo and icon clear their paths. Any other type still saves the customization unchanged and
	 * reports success; a company without one gets a fresh Customize.
	 */
	@RequestMapping(value = "/reset/{type}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resetCustomization(@PathVariable("type") String type) {
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		Company _comp = companyRepository.findOne(cid);
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		responseJson.put("success", false);
		try {
			if (PropertyValidator.isValid(_comp)) {
				Customize customize = _comp.getCustomization();
				if(!PropertyValidator.isValid(customize)){
					customize = new Customize();
				}

				if("color".equals(type)){
					customize.setHeaderColor("#09c199");
				}
				else if("logo".equals(type)){
					customize.setLogoPath("");
				}
				else if("icon".equals(type)){
					customize.setIconPath("");
				}
				responseJson.put("type", type);
				_comp.setCustomization(customize);
				companyRepository.save(_comp);
				responseJson.put("success", true);
				responseJson.put("customize", customize);

				//update in user context too
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

				List<UserCompany> userCompanies = loggeduser.getUserCompanies();
				// Every copy of this company in the session user's company list gets the same
				// customization, so later reads from the session match the database.
				for(UserCompany userCompany : userCompanies){
					if(userCompany.getCompany().getId().equals(cid)){
						userCompany.getCompany().setCustomization(customize);
					}
				}
			}
		} catch (Exception e) {
		}
		// Errors are swallowed: a failure before the save leaves success=false, one after it
		// leaves success=true.
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Manages a board's objectives, kept in two places that must change together: objectivesMap
	 * holds them by id and objectiveIds holds the display order. create merges into the objective
	 * of the same team by appending its values, or adds a new one at the front; sort replaces the
	 * order; delete and update act on the body's id. The board is saved only when found ends
	 * non-negative.
	 */
	@RequestMapping(value = "/objective/{boardId}/{action}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveObjective(@PathVariable("boardId") String boardId,
			@PathVariable("action") String action, @RequestBody HashMap<String, Object> json) {

		Objective objective = new Objective((String) json.get("title"), (String) json.get("teamId"),
				(List<HashMap<String, Object>>) json.get("values"));
		try {
			
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);

			HashMap<String, Objective> oMap = sessionBoard.getObjectivesMap();

			// A board without objectives gets a new map and a new empty order list, replacing any
			// order list it had.
			if (!PropertyValidator.isValid(oMap)) {
				oMap = new HashMap<String, Objective>();
				sessionBoard.setObjectiveIds(new ArrayList<String>());
			}

			int found = -1;

			if (action.equals("create")) {
				
				// Team merging applies only to a real team id; an empty id or "0" always creates a
				// new objective.
				if (PropertyValidator.isValid(objective.getTeamId()) && !"0".equals(objective.getTeamId())) {

					for (int i = 0; i < sessionBoard.getObjectiveIds().size(); i++) {
						// Each id in the order list must have an entry in the map, since its team
						// id is read directly.
						Objective o = sessionBoard.getObjectivesMap().get(sessionBoard.getObjectiveIds().get(i));

						if (objective.getTeamId().equals(o.getTeamId())) {
							found = i;

							if (!PropertyValidator.isValid(o.getValues()))
								o.setValues(new ArrayList<ObjectiveValue>());
							if (PropertyValidator.isValid(objective.getValues()))
								o.getValues().addAll(objective.getValues());

							objective = o;
							break;
						}
					}
				}

				if (found < 0) {

					// New objectives get a random UUID and go to the front of the order; found
					// only needs to be non-negative here to trigger the save.
					objective.setId(UUID.randomUUID().toString());
					oMap.put(objective.getId(), objective);
					sessionBoard.getObjectiveIds().add(0, objective.getId());
					found = sessionBoard.getObjectiveIds().size() - 1;
				}
			} else if (action.equals("sort")) {

				// The client's list replaces the order as sent.
				sessionBoard.setObjectiveIds((List<String>) json.get("ids"));
				found = 0;

			} else {
				objective.setId((String) json.get("id"));
				Objective o = oMap.get(objective.getId());
				// An id absent from the order list leaves found at -1, so nothing is saved and the
				// body objective is echoed back.
				found = sessionBoard.getObjectiveIds().indexOf(objective.getId());
				if (found > -1) {

					if (action.equals("delete")) {
						oMap.remove(objective.getId());
						sessionBoard.getObjectiveIds().remove(found);
					} else if (action.equals("update")) {
						// update copies the body's fields into the stored objective through
						// Objective.copy.
						oMap.get(objective.getId()).copy(objective);
					}

				}
			}

			if (found > -1) {

				sessionBoard.setObjectivesMap(oMap);

				sessionBoard = sessionBoardRepository.save(sessionBoard);

				// The objective is read again from the saved board so the answer shows what was
				// stored; for delete the body objective is returned, and sort returns the new
				// order instead.
				if (!action.equals("delete"))
					objective = sessionBoard.getObjectivesMap().get(objective.getId());

				if (action.equals("sort")) {
					return new ResponseEntity<Object>(sessionBoard.getObjectiveIds(), HttpStatus.OK);
				}
			}

		} catch (Exception e) {
			// Any failure, such as an unknown board id, answers 400 with no body.
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(objective, HttpStatus.OK);
	}

	/**
	 * Edits one objective, chosen by the body's id, and its values. parent changes title and team;
	 * add-ov appends the first value of the body; the other actions find the stored value whose id
	 * equals the body's first value and delete, edit, link, unlink or move it. After saving, the
	 * Manage_Objectives onboarding flag is set and, when syncId is present, the objective is
	 * pushed.
	 */
	@RequestMapping(value = "/objective-update/{boardId}/{action}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveObjectiveOV(@PathVariable("boardId") String boardId,
			@PathVariable("action") String action, @RequestBody HashMap<String, Object> json) {

		Objective objective = new Objective((String) json.get("title"), (String) json.get("teamId"),
				(List<HashMap<String, Object>>) json.get("values"));
		try {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);

			HashMap<String, Objective> oMap = sessionBoard.getObjectivesMap();

			if (!PropertyValidator.isValid(oMap)) {
				oMap = new HashMap<String, Objective>();
				sessionBoard.setObjectiveIds(new ArrayList<String>());
			}

			Objective savedObjective = oMap.get((String) json.get("id"));

			// An unknown objective id leaves savedObjective null, so this line throws and the
			// request answers 400.
			if (!PropertyValidator.isValid(savedObjective.getValues()))
				savedObjective.setValues(new ArrayList<ObjectiveValue>());

			if (action.equals("parent")) {

				savedObjective.setTitle(objective.getTitle());
				savedObjective.setTeamId(objective.getTeamId());

			} else if (action.equals("add-ov")) {
				if (PropertyValidator.isValid(objective.getValues()) && PropertyValidator.isValid(objective.getValues().get(0))) {
					savedObjective.getValues().add(objective.getValues().get(0));
				}
			} else {
				int index = -1;
				ObjectiveValue ovTobeUpdate = null;

				if (PropertyValidator.isValid(objective.getValues()) && PropertyValidator.isValid(objective.getValues().get(0))) {
					ovTobeUpdate = objective.getValues().get(0);
					// A new ObjectiveValue holding only the id serves as the search probe, so
					// indexOf relies on ObjectiveValue equality by id.
					index = savedObjective.getValues().indexOf(new ObjectiveValue(ovTobeUpdate.getId()));
				}				

				// When the value is not found, index -1, nothing changes, yet the board is still
				// saved and the objective pushed.
				if (index > -1) {

					if (action.equals("delete-ov")) {

						savedObjective.getValues().remove(index);

					} else if (action.equals("edit-ov")) {
						if (PropertyValidator.isValid(ovTobeUpdate)) {
							savedObjective.getValues().get(index).setTitle(ovTobeUpdate.getTitle());
							savedObjective.getValues().get(index).setType(ovTobeUpdate.getType());
							savedObjective.getValues().get(index).setActualValue(ovTobeUpdate.getActualValue());
							savedObjective.getValues().get(index).setPlanValue(ovTobeUpdate.getPlanValue());
						}
					} else if (action.equals("link-unlink-ov")) {
						
						LOGGER.debug("inside -- link-unlink-ov");
						
						if (!PropertyValidator.isValid(savedObjective.getValues().get(index).getItemIds()))
							savedObjective.getValues().get(index).setItemIds(new ArrayList<String>());
						if (!PropertyValidator.isValid(savedObjective.getValues().get(index).getExternalItemIds()))
							savedObjective.getValues().get(index).setExternalItemIds(new HashMap<String, String>());
						
						// linkOvItemIds adds ids not yet linked and copies each one's external id
						// from the body value when it has one.
						List<String> ids = ( List<String>) json.get("linkOvItemIds");
						
						if(PropertyValidator.isValid(ids)) {
							
							for(String id : ids) {
								
								if (savedObjective.getValues().get(index).getItemIds().indexOf(id) < 0) {
									
									savedObjective.getValues().get(index).getItemIds().add(id);
									
									if(PropertyValidator.isValid(ovTobeUpdate) && PropertyValidator.isValid(ovTobeUpdate.getExternalItemIds())
											&& ovTobeUpdate.getExternalItemIds().containsKey(id))
										savedObjective.getValues().get(index).getExternalItemIds().put(id, ovTobeUpdate.getExternalItemIds().get(id));
									
								}
							}
						}
						
						// unlinkOvItemIds removes each id; an id that was not in the list is taken
						// as a key and resolved through the request's changedItemIds map to the
						// item id to remove.
						ids = ( List<String>) json.get("unlinkOvItemIds");
						
						if(PropertyValidator.isValid(ids)) {
							List<String> keys = new ArrayList<String>();
							for(String id : ids) {
								
								if (!savedObjective.getValues().get(index).getItemIds().remove(id)) {
									LOGGER.debug("inside -- link-unlink-ov -- collecting jira Keys");
									keys.add(id);
								}
								
								if(PropertyValidator.isValid(savedObjective.getValues().get(index).getExternalItemIds()))
									savedObjective.getValues().get(index).getExternalItemIds().remove(id);
								
							}
							
							if(PropertyValidator.isValid(keys)) {
								LOGGER.debug("inside -- link-unlink-ov -- force deletion");
								removeItemIdFromObjectivLink(savedObjective.getValues().get(index).getItemIds(), keys, json);
							}

						}
						
					} else if (action.equals("link-ov")) {

						// link-ov replaces both the id list and the external id map with the
						// body's.
						if (PropertyValidator.isValid(ovTobeUpdate)) {
							savedObjective.getValues().get(index).setExternalItemIds(ovTobeUpdate.getExternalItemIds());
							savedObjective.getValues().get(index).setItemIds(ovTobeUpdate.getItemIds());
						}

					} else if (action.equals("unlink-ov")) {

						if (PropertyValidator.isValid(ovTobeUpdate) && PropertyValidator.isValid(ovTobeUpdate.getItemIds())
								&& PropertyValidator.isValid(savedObjective.getValues().get(index).getItemIds())) {

							LOGGER.debug("inside -- unlink-ov");
							
							// The first id of the body value is removed; when it is not in the
							// list it is resolved through changedItemIds as above, and its
							// external id entry is dropped either way.
							if (!savedObjective.getValues().get(index).getItemIds().remove(ovTobeUpdate.getItemIds().get(0))) {
								LOGGER.debug("inside -- unlink-ov -- force deletion");
								List<String> keys =  new ArrayList<String>();
								keys.add(ovTobeUpdate.getItemIds().get(0));
								removeItemIdFromObjectivLink(savedObjective.getValues().get(index).getItemIds(), keys, json);
							}
							
							if(PropertyValidator.isValid(savedObjective.getValues().get(index).getExternalItemIds()))
									savedObjective.getValues().get(index).getExternalItemIds().remove(ovTobeUpdate.getItemIds().get(0));

						}

					} else if (action.equals("sort-ov")) {
						// sort-ov may also change the value's type, then moves it before nextOVId,
						// or to the end when that is absent or unknown.
						String nextOVId = (String) json.get("nextOVId");
						if (PropertyValidator.isValid(ovTobeUpdate) && PropertyValidator.isValid(ovTobeUpdate.getType())) {
							if (index < savedObjective.getValues().size())
								savedObjective.getValues().get(index).setType(ovTobeUpdate.getType());
						}
						if (PropertyValidator.isValid(nextOVId))
							savedObjective.setValues(sortObjectiveData(index, savedObjective.getValues(), new ObjectiveValue(nextOVId)));
						else
							savedObjective.setValues(sortObjectiveData(index, savedObjective.getValues(), null));
					}

				}
			}
			sessionBoard.setObjectivesMap(oMap);

			sessionBoard = sessionBoardRepository.save(sessionBoard);
			
			// Sets the Manage_Objectives onboarding flag to true after every saved change.
			userService.setOnboardingMeta("Manage_Objectives", true);
			
			pushObjectives(savedObjective, boardId, action, json);

			return new ResponseEntity<Object>(savedObjective, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Resolves Jira keys to item ids by querying the item collection within the current tenant,
	 * limited to items with a jiraId on the given board, and removes those ids from linkedItemIds;
	 * saveObjectiveOV calls the map-based overload below instead.
	 */
	private void removeItemIdFromObjectivLink(List<String> linkedItemIds, List<String> jiraKeys, String sessionBoardId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
		query.addCriteria(Criteria.where("jiraKey").in(jiraKeys));
		query.addCriteria(Criteria.where("jiraId").exists(true));
		// The board id must be a valid ObjectId hex string, or the ObjectId constructor throws.
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
		List<DBObject> items = dbCursorPrefix.toArray();
		if(PropertyValidator.isValid(items)) {
			for(DBObject _item : items) {
				linkedItemIds.remove(String.valueOf(_item.get("_id")));
			}
		}
	}

	/**
	 * changedItemIds maps a key to an item id; only keys found in it are resolved and removed, and
	 * without that map nothing changes.
	 */
	private void removeItemIdFromObjectivLink(List<String> linkedItemIds, List<String> ids, HashMap<String, Object> json) {
		if(PropertyValidator.isValid(json.get("changedItemIds"))) {
			Map<String, String> map = (Map<String, String>) (json.get("changedItemIds"));
			for(String id : ids) {
				if(map.containsKey(id))
					linkedItemIds.remove(String.valueOf(map.get(id)));
			}
		}

	}

	/**
	 * Moves the objective id before nextObjectiveId in the board's order, or to the end when that
	 * is absent or not in the list, and answers with the new order.
	 */
	@RequestMapping(value = "/objective-sort/{boardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> sortObjective(@PathVariable("boardId") String boardId,
			@RequestBody HashMap<String, Object> json) {

		try {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);

			String oid = (String) json.get("id");

			String nextObjectiveId = (String) json.get("nextObjectiveId");

			if (!PropertyValidator.isValid(sessionBoard.getObjectiveIds()))
				sessionBoard.setObjectiveIds(new ArrayList<String>());

			// An id not in the order gives index -1; list.remove(-1) then throws, answering 400.
			int index = sessionBoard.getObjectiveIds().indexOf(oid);

			if (PropertyValidator.isValid(nextObjectiveId))
				sessionBoard.setObjectiveIds(sortObjectiveData(index, sessionBoard.getObjectiveIds(), nextObjectiveId));
			else
				sessionBoard.setObjectiveIds(sortObjectiveData(index, sessionBoard.getObjectiveIds(), null));

			sessionBoard = sessionBoardRepository.save(sessionBoard);

			return new ResponseEntity<Object>(sessionBoard.getObjectiveIds(), HttpStatus.OK);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Removes the element at index and reinserts it just before next, e.g. [a,b,c,d] moving index
	 * 0 before d gives [b,c,a,d]; with next absent or not found it goes last, giving [b,c,d,a].
	 * Matching uses equals, so next must compare equal to a list element, which for ObjectiveValue
	 * lists is a probe holding only the id.
	 */
	private List sortObjectiveData(int index, List list, Object next) {
		Object ov = list.remove(index);
		if (PropertyValidator.isValid(next)) {
			int nextIndex = list.indexOf(next);
			if (nextIndex > -1) {
				// Both halves are copied because subList returns views of the original list; this
				// branch returns a new list, while the others change and return the original.
				List one = new ArrayList(list.subList(0, nextIndex));
				List two = new ArrayList(list.subList(nextIndex, list.size()));
				one.add(ov);
				one.addAll(two);
				list = one;
			} else
				list.add(ov);
		} else
			list.add(ov);
		return list;
	}

	/**
	 * Exports a board's objectives as xls, or csv when the path type is csv in any case. The map
	 * handed to exportService holds the items linked by objective values by id, their children
	 * grouped by parent id under childmap, and the board's teams by id when some objective has a
	 * team but no title. The answer gives the file path and URL-encoded download name that
	 * /download expects.
	 */
	@RequestMapping(value = { "/export/objective/{type}" })
	@ResponseBody
	public ResponseEntity<Object> exportReport(@PathVariable("type") String type,
			@RequestBody HashMap<String, Object> json) {

		try {

			String boardId = (String) json.get("boardId");
			List<HashMap<String, String>> columns = (List<HashMap<String, String>>) json.get("columns");
			SessionBoard sessionBoard = sessionBoardRepository.findOne(boardId);
			HashMap<String, Objective> oMap = sessionBoard.getObjectivesMap();
			List<String> oids = sessionBoard.getObjectiveIds();
			List<String> itemIds = new ArrayList<String>(), teamIds = new ArrayList<String>();
			List<Item> items = new ArrayList<Item>();;
			HashMap<String, Object> map = new HashMap<String, Object>();
			HashMap<String, List<Item>> childmap = new HashMap<String, List<Item>>();
			if (PropertyValidator.isValid(oids)) {

				for (int i = 0; i < oids.size(); i++) {

					List<ObjectiveValue> ovalues = oMap.get(oids.get(i)).getValues();

					if (PropertyValidator.isValid(ovalues)) {
						for (int j = 0; j < ovalues.size(); j++) {
							if (PropertyValidator.isValid(ovalues.get(j).getItemIds())
									&& PropertyValidator.isValid(ovalues.get(j).getItemIds())) {
								for (int ii = 0; ii < ovalues.get(j).getItemIds().size(); ii++) {
									if (PropertyValidator.isValid(ovalues.get(j).getItemIds().get(ii)))
										itemIds.add(ovalues.get(j).getItemIds().get(ii));
								}
							}
						}
					}

					// Objectives with a team id but no title are team-only objectives; any one of
					// them is enough for all the board's teams to be added.
					if (PropertyValidator.isValid(oMap.get(oids.get(i)).getTeamId())
							&& !PropertyValidator.isValid(oMap.get(oids.get(i)).getTitle()))
						teamIds.add(oMap.get(oids.get(i)).getTeamId());
				}

				if (itemIds.size() > 0) {
					items = itemRepository.findByIdIn(itemIds);
					for (int i = 0; i < items.size(); i++)
						map.put(items.get(i).getId(), items.get(i));

					// Children of all linked items are fetched in one query and grouped by their
					// parent's id.
					items = itemRepository.findByParentIdIn(itemIds);
					for (int i = 0; i < items.size(); i++) {

						if (childmap.get(items.get(i).getParent().getId()) == null)
							childmap.put(items.get(i).getParent().getId(), new ArrayList<Item>());

						childmap.get(items.get(i).getParent().getId()).add(items.get(i));
					}
					map.put("childmap", childmap);
				}

				if (teamIds.size() > 0)
					for (int i = 0; i < sessionBoard.getTeams().size(); i++)
						map.put(sessionBoard.getTeams().get(i).getId(), sessionBoard.getTeams().get(i));

			}

			int exportType = 1;
			String extension = "xls";

			if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
				extension = "csv";
				exportType = 0;
			}

			Map<String, Object> rows = new HashMap<String, Object>();

			String filePath = exportService.exportObjectiveData(exportType, sessionBoard, map, columns);
			String downloadName = AlmUtils
					.cleanText(sessionBoard.getSession().getTitle() + "_" + AlmUtils.cleanText("objectives")) + "."
					+ extension;
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", filePath);
			// The name is URL-encoded here, so the caller passes it back to /download in that
			// form.
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<Object>(data, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		// Any failure is logged and the handler returns null, so the client gets no export data.
		return null;
	}

	/**
	 * Pushes only when the request carries syncId; metaMap is nested as a JSON string, so
	 * receivers decode it separately, and failures are only logged.
	 */
	private void pushObjectives(Object data, String boardId, String action, HashMap<String, Object> json) {
		try {
			if (PropertyValidator.isValid(json.get("syncId"))) {
				Gson gson = new Gson();
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getId();

				HashMap<String, Object> pushJson = new HashMap<String, Object>();

				HashMap<String, Object> meta = new HashMap<String, Object>();

				meta.put("event", "Objectives");
				meta.put("boardId", boardId);
				meta.put("syncId", json.get("syncId"));

				pushJson.put("type", "Objectives");

				pushJson.put("push", "Self");
				pushJson.put("metaMap", gson.toJson(meta));
				pushJson.put("ObjectiveData", data);
				PushSender.sendMsg(gson.toJson(pushJson));
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}

    /**
     * Sends an export file back: cid must equal the current company id, or the answer is null.
     * Only the part of srcPath after the last separator is kept and appended to
     * temp.file.location, so that property must end with a separator; e.g. srcPath /x/y/report.xls
     * reads <temp>/report.xls.
     */
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public ResponseEntity<ByteArrayResource> downloadReport(final HttpServletRequest r) {
        try {
            if (r.getParameter("cid") == null ||
                    !r.getParameter("cid").equals(UserContextUtil.getUserContext().getCurrentCompanyId())) {
                return null;
            }
            String filePath = r.getParameter("srcPath");
            String downloadName = r.getParameter("name");
            String tmpFileLoc = env.getProperty("temp.file.location");
            int index = filePath.lastIndexOf(File.separator);
            filePath = tmpFileLoc + filePath.substring(index +1);
            File responsefile = new File(filePath);
            Path path = Paths.get(filePath);
            ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
            HttpHeaders header = new HttpHeaders();
            // Caching is turned off through all three header forms so a browser fetches each
            // export afresh.
            header.add("Cache-Control", "no-cache, no-store, must-revalidate");
            header.add("Pragma", "no-cache");
            header.add("Expires", "0");
            header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + downloadName + "\"");
            return ResponseEntity.ok().headers(header).contentLength(responsefile.length())
                    .contentType(MediaType.parseMediaType("application/octet-stream")).body(resource);
        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    /**
     * Every 20 seconds, deletes files in temp.file.location that are at least a minute old. The
     * age is measured from one minute ahead and cut to whole minutes: a file made 70 s ago gives
     * (70+60)/60 = 2 > 1 and goes, one made 50 s ago gives 110/60 = 1 and stays.
     */
    @Scheduled(fixedRate = 20000)
    public void deleteTempFiles() {
        final String tmpFileLoc = env.getProperty("temp.file.location");
        File[] files = new File(tmpFileLoc).listFiles();
        if (PropertyValidator.isValid(files)) {
            for (File f : files) {
                try {
                    BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                    Calendar nowDate = Calendar.getInstance();
                    nowDate.add(Calendar.MINUTE, 1);
                    long diff = nowDate.getTimeInMillis() - a.creationTime().toMillis();
                    diff = diff / 1000 / 60;
                    if (diff > 1) {
                        // A file that fails to delete is tried again on the next run.
                        f.delete();
                    }
                } catch (IOException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        }
    }

    /**
     * Only on local installs; any other install gets a null body. check reports the debug flag
     * without needing a sign-in; "true" turns logger debug and ALM account debug mode on, any
     * other value turns both off, and the context's flag is returned.
     */
    @RequestMapping("/debug/{debug}")
    public Map setDebug(@PathVariable("debug") final String debug) throws Exception {
        if (!env.getProperty("isLocalDeployment").equals("true")) {
            return null;
        }
        Map kv = new HashMap();
        if (debug.equals("check")) {
            kv.put("debug", HealthController.isDebug());
            return kv;
        }
        if (!PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            kv.put("loginRequired", true);
        } else {
            if (debug.equals("true")) {
                HealthController.changeLoggerDebug(true);
                customRepository.enableAlmAccountsDebugMode(true);
            } else {
                HealthController.changeLoggerDebug(false);
                customRepository.enableAlmAccountsDebugMode(false);
            }
            kv.put("debug", UserContextUtil.getUserContext().isDebug());
        }
        return kv;
    }

    /**
     * Signs out every other session of the current user, keeping the one making this request.
     */
    @RequestMapping("/signoutothers")
    public void logoutFromOtherSessions(HttpServletRequest request, HttpServletResponse response) {
        customSignout(request.getSession().getId());
    }

    /**
     * @param request used to retrieve the session on this server
     * @param response used for redirecting to the sign-out page
     */
    @RequestMapping("/signoutall")
    public void logoutFromAllSessions(HttpServletRequest request, HttpServletResponse response) {
        //Signs out every session, including the current one, then redirects to the /signout path
        customSignout(null);
        try {
            response.sendRedirect("/signout");
        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * This function does the actual work of forcing sign out of sessions
     * @param excludeSession the session ID to keep signed in, or null to sign out all
     */
    private void customSignout(String excludeSession) {
        // Finds the user's sessions in the Mongo sessions collection by principal name, removes
        // each from the registry and the collection, deletes the user's tokens, then expires any
        // registry sessions still listed, skipping excludeSession throughout.
        DBObject queryObj = new BasicDBObject();
        queryObj.put("principal",UserContextUtil.getUserContext().getUsername());
        DBCursor cursor = mongoTemplate.getDb().getCollection("sessions").find(queryObj);
        // Ids are collected first so the cursor is fully read before documents are removed.
        List<String> sessionIds = new ArrayList<>();
        while (cursor.hasNext()) {
            DBObject obj = cursor.next();
            sessionIds.add(String.valueOf(obj.get("_id")));
        }
        for (String sessionId: sessionIds) {
            if (!sessionId.equals(excludeSession)) {
                // removeSessionInformation from sessionRegistry
                sessionRegistry.removeSessionInformation(sessionId);
                // removeSessionInformation from mongoDB
                DBObject queryObjSession = new BasicDBObject();
                queryObjSession.put("_id",sessionId);
                mongoTemplate.getDb().getCollection("sessions").remove(queryObjSession);
            }
        }
        // Tokens are deleted by user name for all sessions, the kept one included.
        tokenRepository.deleteByUsername(UserContextUtil.getUserContext().getUsername());
        for (final SessionInformation s : sessionRegistry.getAllSessions(UserContextUtil.getUserContext(), false)) {
            if (!s.getSessionId().equals(excludeSession)) {
                s.expireNow();
            }
        }
    }

    /**
     * Saves the raw survey JSON on the company's stats and mails it, with company, prefix, user
     * and contact added, to the email.admin address; a company without stats answers 400 and
     * nothing is sent.
     */
    @RequestMapping(value = "/survey/save", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> saveSurveyData (@RequestBody final String surveyData){
        KendisStats stats = kendisStatsRepository
                .findByCompanyId(UserContextUtil.getUserContext().getCurrentCompanyId());
        if (stats != null) {
            stats.setSurveyData(surveyData);
            Map kv = new Gson().fromJson(surveyData, Map.class);
            kv.put("company", UserContextUtil.getUserContext().getCurrentCompany().getName());
            kv.put("prefix", UserContextUtil.getUserContext().getCurrentCompany().getUrlPrefix());
            kv.put("user", UserContextUtil.getUserContext().getLoggedInUser().getUserName());
            kv.put("contact", UserContextUtil.getUserContext().getLoggedInUser().getContact());
            String to = env.getProperty("email.admin");
            LOGGER.debug("sending survey email to :" + to);
            // The mail goes out before the stats are saved and before the onboarding guide is
            // created.
            mailSender.sendMail(to, "New Signup - " + UserContextUtil.getUserContext().getCurrentCompany().getName(),
                    "surveyTemplate", kv, true);
            LOGGER.debug("email sent with vars  :" + kv.toString());
            kendisStatsRepository.save(stats);
            userService.createOnboardGuide();
            return new ResponseEntity<>("", HttpStatus.OK);
        }
        return new ResponseEntity<>("", HttpStatus.BAD_REQUEST);
    }

    @RequestMapping("/chkforvalidemail")
    public boolean checkValidEmail(@RequestParam(value = "_u") String email) throws Exception {
        // true when a user with that user name exists, case ignored.
        if (userRepository.findByUserNameIgnoreCase(email) != null) {
            return true;
        }
        return false;
    }

    @RequestMapping(value = "/myns", method = RequestMethod.GET)
    public String getMyNS(HttpServletRequest request) {
        // On non-production hosts returns the tenant from the session context map as text, "null"
        // when it is absent; production hosts get a null body.
        if(!SystemUtil.isProductionCloudDomain(request.getServerName())) {
            final SecureUser secureUser = UserContextUtil.getUserContext();
            return String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        }
        return null;
    }

    /**
     * Loads Feature items (type parent) or UserStory items (type child) of the given boards, with
     * optional projection and filters; any other type gives an empty type list, which matches no
     * item.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping("/load-{type}-items")
    public @ResponseBody ResponseEntity<Object> retrieveStories(HttpServletRequest request,@PathVariable("type") String type,@RequestBody Map<String, List<String>> param) {

        HashMap<String,Object> responseJson = new HashMap<>();
        responseJson.put("done",Boolean.TRUE.toString().equals(request.getParameter("done")));

        try {

            Query query = new Query();
            List<String> list = null;
            String refTC = "teamContainers.$id";
            String refJD = "jiraDependencies.$id";
            String refLK = "itemLinks.$id";

            list = param.get("fields");
            if(PropertyValidator.isValid(list)){
                for (String string : list) {
                    query.fields().include(string);
                }
            }

            // When a field is already projected whole, its filter uses a path inside it instead of
            // adding its $id path, since MongoDB rejects a projection holding both a field and a
            // sub-path of that field.
            DBObject projection = query.getFieldsObject();
            if(PropertyValidator.isValid(projection)){
                if(projection.containsField("jiraDependencies")){refJD = "jiraDependencies._id";}
                else{query.fields().include(refJD);}

                if(projection.containsField("itemLinks")){refLK = "itemLinks._id";}
                else{query.fields().include(refLK);}

                if(projection.containsField("teamContainers")){refTC = "teamContainers._id";}
                else{query.fields().include(refTC);}

            }else{query.fields().include("");}

            list = param.get("parentIds");
            if(PropertyValidator.isValid(list)){query.addCriteria(Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(list)));}

            list = param.get("planned");
            if(PropertyValidator.isValid(param.get("planned"))){
                // planned true keeps items that reference a team container and false those that do
                // not; when both are sent, true wins.
                if(list.indexOf("true")>-1){query.addCriteria(Criteria.where(refTC).exists(true));}
                else if(list.indexOf("false")>-1){query.addCriteria(Criteria.where(refTC).exists(false));}
            }

            list = param.get("lines");
            if(PropertyValidator.isValid(list)){
                // alm requires Jira dependencies and kendis requires item links; both can apply at
                // once.
                if(list.indexOf("alm")>-1)query.addCriteria(Criteria.where(refJD).exists(true));
                if(list.indexOf("kendis")>-1)query.addCriteria(Criteria.where(refLK).exists(true));
            }

            List<String> types = new ArrayList<>();
            if("parent".equals(type)){
                types.add(Item.Type.Feature.name());
            }else if("child".equals(type)){
                types.add(Item.Type.UserStory.name());
            }
            query.addCriteria(Criteria.where("type").in(types));
            responseJson.put("items", customRepositoryImpl.findItemsByAggregation(null,KendisUtils.getListAsObjectIds(param.get("boardIds")),null,null,query));

        } catch (Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error("retrieveItemsByIds {}", err);
            return new ResponseEntity<>(err, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Items of the boards that match any of the item ids, parent ids, Jira keys or TFS ids, plus
     * origin ids when given, optionally limited by type.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping("/load-items")
    public @ResponseBody ResponseEntity<Object> retrieveItems(@RequestBody Map<String, List<String>> param) {

        HashMap<String,Object> responseJson = new HashMap<>();

        try {

            Query query = new Query();

            Criteria c5 = null;

            if(PropertyValidator.isValid(param.get("types"))){query.addCriteria(Criteria.where("type").in(param.get("types")));}
            if(PropertyValidator.isValid(param.get("originItemIds"))){c5 = Criteria.where("originItemId").in(param.get("originItemIds"));}

            final Criteria c1 = Criteria.where("_id").in(KendisUtils.getListAsObjectIds(param.get("itemIds")));
            final Criteria c2 = Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(param.get("parentIds")));
            // keys are matched against both Jira keys and TFS ids, so one list serves either ALM.
            final Criteria c3 = Criteria.where("jiraKey").in(param.get("keys"));
            final Criteria c4 = Criteria.where("tfsId").in(param.get("keys"));
            final Criteria criteria = new Criteria();
            if(c5 == null){
                criteria.orOperator(c1,c2,c3,c4);
            }else{
                criteria.orOperator(c1,c2,c3,c4,c5);
            }

            query.addCriteria(criteria);

            responseJson.put("items", customRepositoryImpl.findItemsByAggregation(null,KendisUtils.getListAsObjectIds(param.get("boardIds")),null,null,query));

        } catch (Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error("retrieveItemsByIds {}", err);
            return new ResponseEntity<>(err, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);

    }

    /**
     * Loads item links and Jira dependencies by id, each projected to wfStatus, responsible and
     * reporter together with the statusIds set, then loads Status and User documents for the ids
     * in that same set.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/load-lines", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> loadBoardLinesCall(@RequestBody final HashMap<String,Object> payload) {

        HashMap<String,Object> responseJson = new HashMap<>();
        Set<String> statusIds = null;
         if(payload.containsKey("statusIds")) {
             statusIds = new HashSet<>((ArrayList) payload.get("statusIds"));
         }
        List<String> fields = new ArrayList<>();
        fields.add("wfStatus");
        fields.add("responsible");
        fields.add("reporter");
        if(statusIds == null){
            statusIds = new HashSet<>();
        }
        try {

            List<String> list = (List<String>) payload.get("itemLinksIds");
            if(PropertyValidator.isValid(list)){responseJson.put("itemLinks", customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(list), ItemLink.class,fields,statusIds));}

            list = (List<String>) payload.get("jiraDependenciesIds");
            if(PropertyValidator.isValid(list)){
                List<DBObject> jiraDependencies = customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(list), ItemJiraDependency.class,fields,statusIds);

                if(PropertyValidator.isValid(jiraDependencies)){
                    for (DBObject jiraDep:jiraDependencies) {

                        // Only links without a jiraDependencyId but with both ends get one, built
                        // from the two TFS items' tfsId values.
                        if(!PropertyValidator.isValid(jiraDep.get("jiraDependencyId")) && PropertyValidator.isValid(jiraDep.get("sourceItemId")) && PropertyValidator.isValid(jiraDep.get("targetItemId"))){

                            String tfsLinkType = (String)jiraDep.get("tfsLinkType");
                            if(PropertyValidator.isValid(tfsLinkType)){
                                DBObject targetTfsItem = (DBObject)jiraDep.get("targetTFSItem");
                                DBObject sourceTfsItem = (DBObject)jiraDep.get("sourceTFSItem");

                                // The link type's second dash-separated part decides direction,
                                // e.g. type X-Reverse with source 5 and target 9 gives 9-5, any
                                // other type 5-9.
                                String[] type = tfsLinkType.split("-");
                                List<String> typeList = Arrays.asList(type);
                                if(typeList != null && typeList.size()>1){
                                    if(PropertyValidator.isValid(sourceTfsItem.get("tfsId")) && PropertyValidator.isValid(targetTfsItem.get("tfsId"))){
                                        if(typeList.get(1).equals("Reverse")){
                                            jiraDep.put("jiraDependencyId", (targetTfsItem.get("tfsId") + "-" + sourceTfsItem.get("tfsId")));
                                        }else{
                                            jiraDep.put("jiraDependencyId", (sourceTfsItem.get("tfsId") + "-" + targetTfsItem.get("tfsId")));
                                        }
                                    }else{
                                        jiraDep.put("jiraDependencyId", (sourceTfsItem.get("tfsId") + "-" + targetTfsItem.get("tfsId")));
                                    }
                                }else{
                                    jiraDep.put("jiraDependencyId", (sourceTfsItem.get("tfsId") + "-" + targetTfsItem.get("tfsId")));
                                }
                            }
                        }
                    }

                }
                responseJson.put("jiraDependencies", jiraDependencies);
            }

            if(PropertyValidator.isValid(statusIds)){
                responseJson.put("statuses", customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(statusIds), Status.class,null,null));
                responseJson.put("users", customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(statusIds), User.class,null,null));
            }

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return new  ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Flattens each board for the client: _id becomes id, and the teams and containers DBRef lists
     * and the session DBRef become plain id strings, while their ids are gathered to load minimal
     * sessions, containers and teams in three queries.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping("/load-boards")
    public @ResponseBody ResponseEntity<Object> retrieveBoards(@RequestBody Map<String, List<String>> param) {

        HashMap<String,Object> responseJson = new HashMap<>();

        try {

            List<ObjectId> bids = KendisUtils.getListAsObjectIds(param.get("boardIds"));

            List<DBObject> boards = customRepositoryImpl.getByObjectId(bids, SessionBoard.class);

            List<String> snsids = new ArrayList<>();
            List<String> tids = new ArrayList<>();
            List<String> sids = new ArrayList<>();
            for (DBObject dbo:boards) {

                String boardId = String.valueOf(dbo.get("_id"));

                // The id is copied to id and _id removed, so the client receives id in string
                // form.
                dbo.put("id",boardId);
                dbo.removeField("_id");

                List<DBRef> list2 = (List<DBRef>)dbo.get("teams");
                dbo.put("teams",new ArrayList<>());
                for (DBRef ref :list2) {
                    String refId = String.valueOf(ref.getId());
                    tids.add(refId);
                    ((List<String>)dbo.get("teams")).add(refId);
                }

                list2 = (List<DBRef>)dbo.get("containers");
                dbo.put("containers",new ArrayList<>());
                for (DBRef ref :list2) {
                    String refId = String.valueOf(ref.getId());
                    sids.add(refId);
                    ((List<String>)dbo.get("containers")).add(refId);
                }

                DBRef ref = (DBRef) dbo.get("session");
                dbo.put("session", String.valueOf(ref.getId()));
                snsids.add((String) dbo.get("session"));
            }

            responseJson.put("boards", boards);
            responseJson.put("sessions", sessionRepository.findMinimalSessionsByIdIn(snsids));
            responseJson.put("containers", containerRepository.findByIdIn(sids));
            responseJson.put("teams", teamRepository.findByIdIn(tids));

        } catch (Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error("retrieveBoardsByIds {}", err);
            return new ResponseEntity<>(err, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

	/**
	 * Unlike /load-items this maps results to Item entities directly, stays within the current
	 * tenant and skips archived items.
	 */
	@SuppressWarnings("unchecked")
    @RequestMapping("/itemsByIds")
    @ResponseBody
    public ResponseEntity<Object> retrieveItemsByIds(@RequestBody Map<String, List<String>> param){
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try{
			
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getCurrentCompany().getTenant()));
			
			if(PropertyValidator.isValid(param.get("types"))) {
				query.addCriteria(Criteria.where("type").in(param.get("types")));
			}
			
			if(PropertyValidator.isValid(param.get("boardIds"))) {
				query.addCriteria(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(param.get("boardIds"))));
			}
			
			// match by item id, parent id, or issue key (Jira or TFS)
			Criteria criteria = new Criteria();
			criteria.orOperator(
					Criteria.where("_id").in(KendisUtils.getListAsObjectIds(param.get("itemIds"))), 
					Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(param.get("parentIds"))),
					Criteria.where("jiraKey").in(param.get("keys")),
					Criteria.where("tfsId").in(param.get("keys"))
			);
			
			// ne(true) keeps items whose archive field is false or missing.
			query.addCriteria(Criteria.where("archive").ne(true));
			
			query.addCriteria(criteria);
			
			Collection items = mongoTemplate.find(query, Item.class);
			responseJson.put("items", items);
		}catch(Exception e){
			String err = StringUtils.getTraceString(e);
			LOGGER.error("retrieveItemsByIds", err);
			return new ResponseEntity(err, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);		
	}

	/**
	 * Runs the committed load once after delayTime milliseconds on a daemon Timer, covering all
	 * teams and sprints of the board object passed in, as it was when scheduled.
	 */
	public void startCommitedLoadAfterDelay(final SessionBoard sessionBoard, final long delayTime) {
		
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			  @Override
			  public void run() {
			    // Cancelling inside the task ends the timer's thread once this single run
			    // finishes.
			    timer.cancel();
			    List<Team> teams = sessionBoard.getTeams();
			    List<Container> sprints = sessionBoard.getContainers();
			    List<String> tids = new ArrayList<>();
			    List<String> sids = new ArrayList<>();
			    
			    for(Team team : teams) {
			    	tids.add(team.getId());
			    }
			    
			    for(Container sprint : sprints) {
			    	sids.add(sprint.getId());
			    }

			      HashMap<String, Object> request = new HashMap<>();
			      request.put("boardId", sessionBoard.getId());
			      request.put("teamIds", tids);
			      request.put("containerIds", sids);
			      startCommitedLoad(request);
			  }
			}, delayTime);
	}

	@RequestMapping(value="/check-sprint-dates",method = RequestMethod.GET)
    @SchedLock(name = "processStartEndSprint")
	@Scheduled(fixedRate=300_000)
	public void processStartEndSprint() {
		try {
		
			List<State> states = new ArrayList<State>() {{ add(new State("")); }};
			
			customRepositoryImpl.autoStartEndSprint(null,states,null,null, false);
			customRepositoryImpl.autoStartEndSprint(null,states,null,null, true);
			
		}catch(Exception e) {
			// Failures are logged only at debug level.
			LOGGER.debug(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Builds the start and end parameters for the board, teams and sprints through
	 * KendisUtils.putStartEndSprintParam and runs saveSpillOverOver under the signed-in user's
	 * name. spill counts only when it is Boolean true, so a string "true" does not. Failures
	 * answer 400 with the stack trace text.
	 */
	@SuppressWarnings("unchecked")
	@ResponseBody
	private ResponseEntity<Object> runCommitedLoad(final HashMap<String, Object> request) {
		
		try {
			LOGGER.debug("..... start-end Sprint ..... controller.....");
			Map<String,Object> mapBidByTidSid = new HashMap<String, Object>();
			String bid = (String)request.get("boardId");
			List<String> tids = (List<String>)request.get("teamIds");
			List<String> sids = (List<String>)request.get("containerIds");
			String syncId = (String)request.get("syncId");
			Boolean isSpillOver =  Boolean.TRUE.equals(request.get("spill")) ? true : false;
			
			User user = UserContextUtil.getUserContext().getLoggedInUser();
			
			SessionBoard board = sessionBoardRepository.findBoardById(bid);
			mapBidByTidSid.put("debug", request.get("debug"));
			mapBidByTidSid.put("end_action", request.get("end_action"));
			
			KendisUtils.putStartEndSprintParam(mapBidByTidSid, board, tids, sids);
			
			return new ResponseEntity<Object>(
					customRepositoryImpl.saveSpillOverOver(
						user.getUserName(), mapBidByTidSid, tids, sids, null,
						syncId, isSpillOver,null,null, true),
					HttpStatus.OK);
			
		}
		catch(Exception e){
			String exp = StringUtils.getTraceString(e);
			LOGGER.error("/save/commitedLoad...... : " + exp);
			return new ResponseEntity<Object>(exp, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Without a thread key it runs inline and returns the result. With one it starts a new thread
	 * and returns null at once; the result body is stored as JSON in Mongo storage, with a
	 * JSON-typed PushResponse whose request id is the polling value, for /poll to read.
	 */
	@RequestMapping(value="/save/commitedLoad")
	@ResponseBody
	public ResponseEntity<Object> startCommitedLoad(@RequestBody final HashMap<String, Object> request) {
		if(request.get("thread") == null) {
			return runCommitedLoad(request);
		} else {
			// run in the background and store the result for polling
			new Thread(new Runnable() {
				@Override
				public void run() {
					ResponseEntity<Object> response =  runCommitedLoad(request);
					PushResponse pr = new PushResponse();
					pr.setRequestId((String) request.get("polling"));
					pr.setResponseCompleted(true);
					pr.setFileReferenceKey(UUID.randomUUID().toString());
					MongoSyncUtils.storeData(pr.getFileReferenceKey(),new Gson().toJson(response.getBody()), mongoConfig);
					pr.setContentType("JSON");
					pushResponseRepository.save(pr);
				}
			}).start();
			return null;
		}
	}

	/**
	 * Copies a sprint velocity into the matching sprint's capacity in the team's PI capacity
	 * record for the board's PI journey; returns false when team-level capacity is switched off or
	 * an error occurs, and true without changes when an id is missing.
	 */
	private Boolean persistPiTeamCapacity(String sessionId, String sessionBoardId, TeamSprintVelocity teamSprintVelocity) {
	    try {
	        if(PropertyValidator.isValid(teamSprintVelocity) && PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(sessionBoardId)) {
	            HashMap<String,Object> responseJson = piJourneyService.getPiJourneyData(sessionId, sessionBoardId);
	            if(responseJson != null) {
	                PiJourney piJourney = (PiJourney) responseJson.get("journey");
	                
	                Team queryTeam = new Team();
	                queryTeam.setId(teamSprintVelocity.getTeamId());
	                PiTeamCapacity piTeamCapacity = piTeamCapacityRepository.findByPiJourneyIdAndSessionIdAndTeam(piJourney.getId(), sessionId, queryTeam);
	                
	                if(piTeamCapacity.getShowTeamLevelCapacity() == false) {
	                    return false;
	                }
	                
	                if(piTeamCapacity != null && piTeamCapacity.getTeamCapacity() != null) {
	                    for(PiContainerCapacity piContainerCapacity : piTeamCapacity.getTeamCapacity()) {
	                        if(Objects.equals(piContainerCapacity.getContainerId(), teamSprintVelocity.getSprintId())) {
	                            // The velocity is narrowed to float; only the first container
	                            // whose id equals the sprint id is changed.
	                            piContainerCapacity.setCapacity((float)teamSprintVelocity.getVelocity().doubleValue());
	                            break;
	                        }
	                    }
	                    piTeamCapacityRepository.save(piTeamCapacity);
	                }
	            }
	        }
	        return true;
	    }catch(Exception ex) {
	        LOGGER.error(StringUtils.getTraceString(ex));
	        return false;
	    }
	}

	/**
	 * Saves a team's sprint velocity and pushes it to the board's clients. When the body's id
	 * exists, only non-empty velocity and committed load are merged into the stored record;
	 * otherwise the body is saved as sent. The body's metaMap is carried along as syncId.
	 */
	@RequestMapping(value= "/save/velocity")
	@ResponseBody
	public ResponseEntity<Object> saveVelocity(@RequestBody TeamSprintVelocity teamSprintVelocity){
		
		String syncId = teamSprintVelocity.getMetaMap();
		
		if(PropertyValidator.isValid(teamSprintVelocity) && PropertyValidator.isValid(teamSprintVelocity.getId())) {
			TeamSprintVelocity tsv = teamSprintVelocityRepository.findOne(teamSprintVelocity.getId());
			if(PropertyValidator.isValid(tsv)) {
				if(PropertyValidator.isValid(teamSprintVelocity.getVelocity())) {
					tsv.setVelocity(teamSprintVelocity.getVelocity());
				}
				if(PropertyValidator.isValid(teamSprintVelocity.getCommitedLoad())) {
					tsv.setCommitedLoad(teamSprintVelocity.getCommitedLoad());
				}
				teamSprintVelocity = tsv;
			}
		}
		
		TeamSprintVelocity tsv = teamSprintVelocityRepository.save(teamSprintVelocity);
		
		JSONObject pushJson = new JSONObject();
		
		try {
			
			Map<String,Object> metaMap=new HashMap<>();
			
			Gson gson = new Gson();
			pushJson.put("type", "Board");
			metaMap.put("event","Velocity");
			metaMap.put("type","Board");			
			metaMap.put("boardId",tsv.getSessionBoardId());
			metaMap.put("syncId", syncId);
			pushJson.put("metaMap", gson.toJson(metaMap));
			
			// velocities is a one-element JSON array built as a string, e.g. [{...}].
			pushJson.put("velocities", "["+gson.toJson(tsv,TeamSprintVelocity.class)+"]");
			PushSender.sendMsg(pushJson.toString());
			
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", true);
		responseJson.put("velocity", tsv);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Keys are audit log ids; only auditData of logs that exist is replaced, unknown ids are
	 * ignored, and the posted map is echoed back.
	 */
	@RequestMapping(value= "/spillOver")
	public  ResponseEntity<Object> saveSpillOver(@RequestBody Map<String, AuditLog> auditMap){
		
		try {
			if(PropertyValidator.isValid(auditMap)) {
				List<AuditLog> logs = auditLogRepository.findByIdIn(auditMap.keySet());
				
				for(AuditLog log : logs) {
					log.setAuditData(auditMap.get(log.getId()).getAuditData());
				}
				logs = auditLogRepository.save(logs);
			}
			return new ResponseEntity<>(auditMap,HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e), "spillOver failed with exeption");
			return new ResponseEntity<>(e,HttpStatus.BAD_REQUEST);
		}
		
	}

	/**
	 * Copies only the time zone fields sent non-null onto the stored board, defaults start and end
	 * times to 18:15 and 18:00 when still unset, then recalculates the sprints' scheduler times
	 * for the client's localZone and saves them.
	 */
	@RequestMapping(value="/session-timezone")
	public ResponseEntity<Object> saveSessionTimeZone(@RequestBody SessionBoard sessionBoard){
        HashMap<String, Object> responseJson = new HashMap<>();
		try {
			boolean timeChanegd = false;
			SessionBoard saved = sessionBoardRepository.findById(sessionBoard.getId());
			
			if(sessionBoard.getTzEnabled() != null) {
				saved.setTzEnabled(sessionBoard.getTzEnabled()); 
			}
			
			if(sessionBoard.getTzSite() != null) {
				saved.setTzSite(sessionBoard.getTzSite());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzStartTime() != null) {
				saved.setTzStartTime(sessionBoard.getTzStartTime());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzEndTime() != null) {
				saved.setTzEndTime(sessionBoard.getTzEndTime());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzStartTimeDiff() != null) {
				saved.setTzStartTimeDiff(sessionBoard.getTzStartTimeDiff());
				timeChanegd = true;
			}
			
			if(sessionBoard.getTzEndTimeDiff() != null) {
				saved.setTzEndTimeDiff(sessionBoard.getTzEndTimeDiff());
				timeChanegd = true;
			}
			
			if(saved.getTzStartTime() == null)
				saved.setTzStartTime("18:15");
			
			if(saved.getTzEndTime() == null)
				saved.setTzEndTime("18:00");
			
			String zoneId = sessionBoard.getLocalZone();
			
			SessionBoard board = sessionBoardRepository.save(saved);
			
			List<Container> sprints = board.calcSchedulerTime(zoneId, board.getContainers());
			if(PropertyValidator.isValid(sprints)) {
				containerRepository.save(sprints);
			}
			responseJson.put("success", true);
			responseJson.put("sessionBoard", saved);
			
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Sets schedule type and selected users on the board when sent, saves it, and always returns
	 * null.
	 */
	@RequestMapping(value="/session-sprintReport")
	public ResponseEntity<Object> save(@RequestBody String requestJson) {

		if(PropertyValidator.isValid(requestJson)) {
			Gson g = new Gson();
			TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>() {};
			HashMap<String,Object> reqbody = g.fromJson(requestJson, T.getType());
			String boardId = (String)reqbody.get("sessionBoardId"); 
			String scheduleType = (String)reqbody.get("scheduleType");
			List selectedUsers = (List) reqbody.get("selectedUsers");
			
			SessionBoard saved = sessionBoardRepository.findById(boardId);
			if(PropertyValidator.isValid(scheduleType)) {
				saved.setScheduleType(scheduleType);
			}
			
			if(PropertyValidator.isValid(selectedUsers)) {
				saved.setUserListForSprintReportEmail(selectedUsers);
			}
			sessionBoardRepository.save(saved);
		}
		return null;
	}

	/**
	 * The path value is decrypted with EncDecUtility.decryptSimple into JSON whose _uuId names a
	 * base64 image in Mongo storage; the image is placed into the share_PDF_template template and
	 * sent as report.pdf. Any failure prints the stack trace and returns null.
	 */
	@RequestMapping(value = "/download-pdf/{param}")
	public ResponseEntity<ByteArrayResource> downloadPDF(@PathVariable(value = "param", required=false)String param){
		
			try {
				param = EncDecUtility.decryptSimple(param);
				Gson gson = new Gson();
				Map	map = gson.fromJson(param, Map.class);
					
				String uuId = (String) map.get("_uuId");
				String b64Image = MongoSyncUtils.retrieveData(uuId, mongoConfig);
				
				HashMap<String,Object> dataMap = new HashMap<>();
				dataMap.put("imgData", b64Image);
				
				String downloadName = "report";
				String fileLoc = localMailSender.generatePDFWithImage("share_PDF_template", dataMap, downloadName);
				
				downloadName = downloadName + ".pdf";
				File responsefile = new File(fileLoc);
				Path path = Paths.get(fileLoc);
			    ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));

			    HttpHeaders headers = new HttpHeaders();
			    headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
			    headers.add("Pragma", "no-cache");
			    headers.add("Expires", "0");
			    headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + downloadName + "\"");

			    return ResponseEntity.ok()
			            .headers(headers)
			            .contentLength(responsefile.length())
			            .contentType(MediaType.parseMediaType("application/octet-stream"))
			            .body(resource);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
	}

	/**
	 * Lists the external links of the current company's tenant; a failure answers 200 with
	 * success=false.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/externalLinks", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> externalLinks(){
		
		HashMap<String, Object> response = new HashMap<>();
		
		try {
			List<ExternalLinks> externalLinks = new ArrayList<>();
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp =  companyRepository.findById(cid);
			externalLinks = externalLinksRepository.findByTenant(comp.getTenant());
			response.put("externalLinks", externalLinks);
		}catch(Exception e) {
			response.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * After saving the link, sets customization.externalLinksPresent to true unless it is already
	 * true; the link is saved first, so a later failure leaves it saved with the flag unchanged.
	 */
	@SuppressWarnings("unchecked")
  	@RequestMapping(value = "/saveExternalLink", method = RequestMethod.POST)
	public ResponseEntity<Object> saveExternalLink(@RequestBody ExternalLinks externalLink) {
	
       HashMap<String, Object> response = new HashMap<>();
		
		try {
			externalLinksRepository.save(externalLink);
			
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp =  companyRepository.findById(cid);
			
			if(comp.getCustomization().getExternalLinksPresent() != null) {
				
				if(comp.getCustomization().getExternalLinksPresent() == false) 
					customRepository.updateExternalLinksPresent("customization.externalLinksPresent",true);
			}else {
				customRepository.updateExternalLinksPresent("customization.externalLinksPresent",true);
			}
			
			
			response.put("externalLink", externalLink);
		}catch(Exception e) {
			response.put("success", false);
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * After the delete, the flag is cleared when the tenant has no links left; success is reported
	 * even when the body failed validation and nothing was deleted.
	 */
	@RequestMapping(value = "/remove/externalLink",method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeExternalLink(@RequestBody ExternalLinks externalLink){
		
		HashMap<String, Object> response = new HashMap<>();
		
		try {
			if ( PropertyValidator.isValid(externalLink) )
				externalLinksRepository.delete(externalLink.getId());
			
			if(externalLinksRepository.findByTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant()).isEmpty()) {
				customRepository.updateExternalLinksPresent("customization.externalLinksPresent",false);
			}
			
			response.put("success", true);
			response.put("id", externalLink.getId());
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
}
