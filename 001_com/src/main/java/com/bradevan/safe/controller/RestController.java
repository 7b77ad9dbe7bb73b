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

@org.springframework.web.bind.annotation.RestController
public class RestController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

	private static final Logger LOGGERHEALTH = LoggerFactory.getLogger("health");

	@Autowired
	private PiJourneyService piJourneyService;

	@Autowired
	private ServerCacheRepository serverCacheRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	UserRepository userRepository;

	@Autowired
	ALMSyncService aLMSyncService;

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

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private TokenRepository tokenRepository;

	@Autowired
	private SessionRegistry sessionRegistry;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private CustomRepositoryImpl<Object> customRepositoryImpl;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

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
	
	
	private Pusher pusher = null;

	private String channelPrefix = "private-";

	@PostConstruct
	public void init() {
		try {
			List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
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
			pusher.setEncrypted(true);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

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

			String authBody = pusher.authenticate(request.getParameter("socket_id"),
					request.getParameter("channel_name"));
			return authBody;
		}
		return null;
	}
	
	@RequestMapping("/mongo/version")
	public String getMongoVersion() {
		try {
			return mongoService.getMongoDBVersion();
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return "0";
		}
	}

	@RequestMapping(value = "/ping", method = RequestMethod.GET)
	public ResponseEntity<String> ping() {
		if(UserContextUtil.getUserContext() != null && PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())) {
			return ResponseEntity.ok("Session is active");
		}
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Session has expired");
	}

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
			response.put("success", true);
			response.put("id", statement.getId());
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping("/privacystatement")
	public ResponseEntity<Object> privacyStatement(HttpServletRequest request) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			Company company = null;
			if (env.getProperty("isLocalDeployment").equals("true")) {
				List<Company> companies = companyRepository.findAll();
				company = companyRepository.findById(companies.get(0).getId());
			} else {
				// the company is picked by the first label of the host name
				String urlPrefix = request.getServerName().split("\\.")[0];
				company = companyRepository.findByUrlPrefix(urlPrefix);
			}
			List<PrivacyStatement> privacyStatements = new ArrayList<>();
			if (company != null) {
				PaymentPackageConfig config = company.getPaymentPackageConfig();
				if (PropertyValidator.isValid(config)) {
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

	@ResponseBody
	@RequestMapping(value = "/username/{param}", method = RequestMethod.PUT)
	public ResponseEntity<Object> signupUser(@PathVariable("param") String param, @RequestBody User user) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (param.equals("check")) {
			if (user.getUserName() != null) {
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
			user.setTenant(UUID.randomUUID().toString());
			user.setIsSuperAdmin(true);
			user.setIsAdmin(true);
			user = userRepository.save(user);
			if (user.getId() != null) {
				responseJson.put("success", true);
			} else {
				responseJson.put("error", true);
				responseJson.put("message", "Something went wrong, Try again");
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	private Map<String, Object> getUserWithData(User user) {

		List<String> users = new ArrayList<String>();
		users.add(user.getId());
		List<Group> groups = groupRepository.findByUsersIn(users);
		Set<String> gids = new HashSet<String>();
		for (int i = 0; i < groups.size(); i++) {
			gids.add(groups.get(i).getId());
		}
		user.setGroups(gids);
		List<WorkSpaceAccessRole> workSpaces = customRepository.findWorkspaceAccessRoles(user);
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
			data.put("almList", accounts);
		}
		data.put("upload", env.getProperty("attachment.location"));
		return data;
	}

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
			UserContextUtil.getUserContext().getLoggedInUser().setreckeyUpdatedDate(new Date());
			userRepository.save(savedUser);
		} catch (Exception e) {

		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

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
			localMailSender.sendMail(savedUser.getEmail(), "Two-factor authentication enabled for your Planora account",
					"mfaEnable", vars, true);
			UserContextUtil.getUserContext().getLoggedInUser().setMfaCodeSec(user.getMfaCodeSec());
			UserContextUtil.getUserContext().getLoggedInUser().setMfaCreatedDate(date);
			userRepository.save(savedUser);
		} catch (Exception ex) {
			LOGGER.error("Update MFA", ex);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

}
