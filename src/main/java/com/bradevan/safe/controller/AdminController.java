package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.ApiTokenRepository;
import com.bradevan.safe.persistence.repository.BlackListUserDomainRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.Oauth2ConfigRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PaymentDetailsRepository;
import com.bradevan.safe.persistence.repository.PaymentTransactionsRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.ScrumOfScrumsRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SeverityRepository;
import com.bradevan.safe.persistence.repository.SolutionAreaRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesPortfolioRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TokenRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.VatCountryRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.AITokensService;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.service.LDAPService;
import com.bradevan.safe.service.PaymentService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.service.WorkSpaceTypeService;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import com.amazonaws.util.IOUtils;
import com.google.common.collect.Sets;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.ApiToken;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Preferences;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.UserPreferences;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.utils.StringUtils;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumPermission;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.vos.JiraConnectVO;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.vos.WebhookResponseVO;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.RequestParam;
import com.bradevan.safe.persistence.entity.Invitation;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;
import org.json.JSONArray;
import org.json.JSONObject;
import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.utils.KendisUtils;
import java.util.LinkedList;
import java.util.UUID;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.WorkFlow.WorkFlowType;
import com.stripe.Stripe;
import com.stripe.model.Customer;
import com.stripe.model.PaymentMethod;
import com.stripe.model.StripeObject;
import com.bradevan.safe.persistence.entity.MailConfig;
import com.bradevan.safe.persistence.entity.PaymentDetails;
import java.text.SimpleDateFormat;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.support.LdapEncoder;
import org.w3c.dom.Document;
import com.bradevan.safe.enums.EnumFeature;
import com.bradevan.safe.persistence.entity.Customize;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.utils.MongoSyncUtils;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import org.codehaus.jackson.map.ObjectMapper;
import com.bradevan.safe.persistence.entity.SecurityPolicy;
import org.json.JSONException;
import com.bradevan.safe.persistence.entity.Oauth2Config;
import com.bradevan.safe.persistence.entity.PaymentTransactions;
import com.bradevan.safe.persistence.entity.VatCountry;
import com.bradevan.safe.utils.TwoFactorAuthUtil;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.servlet.http.HttpServletResponse;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.UserApiKey;

@RestController
@RequestMapping("/admin")
public class AdminController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private SeverityRepository severityRepository;

    @Autowired
    @Qualifier("LDAPServiceImpl")
    private LDAPService ldapService;

    @Autowired
    private ConfigRepository configRepository;

    @Autowired
    private ReleaseTrainService releasetrainService;

    @Autowired
    private CustomRepository customRepository;

    /**
     * Same type as mailSender below. disableMFA sends through this field; all other mail in this
     * controller goes through mailSender.
     */
    @Autowired
    private LocalMailSender localMailSender;

    @Autowired
    private Oauth2ConfigRepository oauth2ConfigRepository;

    @Autowired
    private PaymentTransactionsRepository paymentTransactionsRepository;

    @Autowired
    private PaymentDetailsRepository paymentDetailsRepository;

    @Autowired
    private VatCountryRepository vatCountryRepository;

    /**
     * Lists Jira connect accounts, fetches Jira link types and fields for ALM accounts, and syncs
     * user profiles when a new account is created.
     */
    @Autowired
    private ALMSyncService aLMSyncService;

    @Autowired
    private IssueTypeRepository issueTypeRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private LocalMailSender mailSender;

    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private TokenRepository tokenRepository;

    /**
     * Used where the repositories offer no method: raw collection reads on the connect
     * collections, field projections for user pickers, and the severity link check.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private InvitationRepository invitationRepository;

    @Autowired
    private SAMLConfigRepository samlConfigRepository;

    @Autowired
    private ApiTokenRepository apiTokenRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private ScrumOfScrumsRepository scrumOfScrumsRepository;

    /**
     * Creates Jira webhooks for ALM accounts and checks whether one already exists.
     */
    @Autowired
    private WebHookSyncService webHookSyncService;

    @Autowired
    private PaymentService paymentService;

    /**
     * Package-private, unlike the other fields; inviteUser and saveUser check e-mail domains
     * against it, ignoring case.
     */
    @Autowired
    BlackListUserDomainRepository blackListUserDomainRepository;

    @Autowired
    private Environment env;

    /**
     * Authenticates TFS/Azure connections and refreshes and stores Azure OAuth tokens for the
     * /tfsAuth handlers.
     */
    @Autowired
    private TFSUtils tfsUtils;

    /**
     * Passed to MongoSyncUtils to read the stored SAML keystore file while saving SAML settings.
     */
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    @Autowired
    private WorkSpaceTypeService workSpaceTypeService;

    /**
     * Holds a per-company cache entry that saveAlmAccount deletes on every ALM account save.
     */
    @Autowired
    private ServerCacheRepository serverCacheRepository;

    @Autowired
    private UserApiKeyRepository userApiKeyRepository;

    /**
     * Generates, hashes and validates user API keys and computes their expiry dates.
     */
    @Autowired
    private APIService apiService;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    @Autowired
    private SolutionAreaRepository solutionAreaRepository;

    /**
     * Releases a user's AI tokens when the user is removed from the company or deactivated.
     */
    @Autowired
    private AITokensService aiTokensService;

    @Autowired
    private StrategicThemesPortfolioRepository strategicThemesPortfolioRepository;

    @RequestMapping(value = "/billing")
    @ResponseBody
    public ResponseEntity<Object> getGetBillingInfo() {
        // The principal's context map holds the session copy of the user; it is reloaded by id so
        // memberships and company data come from the store rather than from the login-time
        // snapshot.
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        User userObject = userRepository.findOne(user.getId());
        // Selects the membership whose company is the one currently chosen in the session. The
        // getters below dereference it without a check, so the user must belong to that company.
        UserCompany userCompany = userObject.getUserCompanies().stream()
                .filter(uCompany -> uCompany.getCompany().getId().equals(UserContextUtil.getUserContext().getCurrentCompany().getId()))
                .findFirst().orElse(null);
        long daysLeft = 0;

        // -1: expired, -2: no expiry date set
        if (PropertyValidator.isValid(userCompany.getCompany().getExpiryDate())){
            // Example: an expiry 36 hours away gives a diff of 129,600,000 ms, and
            // TimeUnit.DAYS.convert truncates that to a daysLeft of 1. An expiry equal to now or
            // in the past gives a diff of 0 or less, so daysLeft becomes -1.
            long diff = userCompany.getCompany().getExpiryDate().getTime() - new Date().getTime();
            if (diff > 0) {
                daysLeft = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            }else {
                daysLeft = -1;
            }
        }else {
            daysLeft = -2;
        }
        // Set on the reloaded user object only and not saved; the response carries its own copy of
        // the value in the map below.
        userObject.setTrialDaysLeft(daysLeft);
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        responseJson.put("daysLeft",daysLeft);
        // Epoch milliseconds when an expiry date is set, otherwise JSON null, matching the -2 case
        // of daysLeft.
        responseJson.put("expiryDate",PropertyValidator.isValid(userCompany.getCompany().getExpiryDate())
                ? userCompany.getCompany().getExpiryDate().getTime() : null);
        // Unlike expiryDate, the next payment date is read without a validity check, so the
        // company must have one for this endpoint to answer.
        responseJson.put("nextPaymentDate",userCompany.getCompany().getNextPaymentDate().getTime());
        responseJson.put("userCount",userCompany.getCompany().getUserCount());
        responseJson.put("duration",userCompany.getCompany().getDuration());
        return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
    }

    /**
     * POST variant of /tfsAuth. The handler below maps the same path without a method, so Spring
     * routes POST here and other methods there. This variant reads the token under the key
     * "oauthToken" and can refresh an expired Azure token before authenticating.
     */
    @RequestMapping(value = "/tfsAuth", method = RequestMethod.POST)
    public TFSResponse tfsAuthentication(@RequestBody HashMap<String,Object> requestBody) {
        String url = (String)requestBody.get("url");
        String userName = (String)requestBody.get("userName");
        String password = (String)requestBody.get("password");
        String almId = (String)requestBody.get("almAccountId");
        String isProfileStr = (String)requestBody.get("isProfile");
        // The nested token object is bound by Jackson as a map, and AzureOAuthToken is built from
        // that map when one was sent.
        HashMap<String ,Object> oAuth = (HashMap<String ,Object>) requestBody.get("oauthToken");
        AzureOAuthToken oAuthToken = null;
        if (PropertyValidator.isValid(oAuth)) {
            oAuthToken = new AzureOAuthToken(oAuth);
        }
        // Only the exact string "true" selects profile mode; "TRUE" or a missing value leave it
        // off.
        boolean isProfile = PropertyValidator.isValid(isProfileStr) && isProfileStr.equals("true") ? true : false;

        if (isProfile) {
            // Profile mode: when the request has neither password nor token but names an ALM
            // account, the acting user's own stored credential for that account fills the gap. The
            // first matching credential wins; its Azure token is preferred, and its password is
            // used only when it holds no token.
            if (!PropertyValidator.isValid(password) && !PropertyValidator.isValid(oAuthToken) && PropertyValidator.isValid(almId)) {
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
                User userObject = userRepository.findOne(user.getId());
                List<AlmAccUser> almCredentials = userObject.getAlmCredentials();
                if (PropertyValidator.isValid(almCredentials)) {
                    for (AlmAccUser cred : almCredentials) {
                        if (cred.getAlmAccId().equals(almId)) {
                            if (PropertyValidator.isValid(cred.getAzureOAuthToken())) {
                                oAuthToken = cred.getAzureOAuthToken();
                            } else {
                                password = cred.getAlmPassword();
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            // Account mode: the shared account's stored password is used only when the request did
            // not send one. The account must exist, since the findOne result is dereferenced.
            if (PropertyValidator.isValid(almId)) {
                AlmAccount almAccount = almAccountRepository.findOne(almId);
                if (!PropertyValidator.isValid(password)) {
                    password = almAccount.getPassword();
                }
            }
        }
        // Set when a refresh succeeds, so the response below can hand the new token back to the
        // client.
        boolean isTokenRefreshed = false;
        try {
            // A token that tfsUtils judges invalid is refreshed and the new one persisted before
            // use: onto the user's credential in profile mode, onto the ALM account otherwise. A
            // refresh failure is only logged, and the old token is still used below.
            if (PropertyValidator.isValid(oAuthToken) && tfsUtils.isInValidToken(oAuthToken)) {
                oAuthToken = tfsUtils.refreshAlmToken(oAuthToken, almId);
                if (isProfile) {
                    tfsUtils.updateAlmAccUserAuthToken(oAuthToken, almId, null);
                } else {
                    tfsUtils.updateAlmAccount(oAuthToken, almId);
                }
                isTokenRefreshed = true;
            }
        } catch (BradevanJiraException exception) {
            LOGGER.error(exception.getMessage());
        }
        // With a token, OAuth authentication is used; without one, basic authentication with the
        // URL, user name and the password resolved above.
        TFSResponse response = PropertyValidator.isValid(oAuthToken) ? tfsUtils.authenticateOAuthToken(oAuthToken) : tfsUtils.authenticate(url, userName, password, null);
        // After a refresh the response content is rewritten: the JSON object it holds gains
        // isTokenRefreshed set to true and oauthToken holding the new token, so the client can
        // replace the token it keeps. The content must be a JSON object for this parse to work.
        if (isTokenRefreshed){
            Gson gson = new Gson();
            Map<String, Object> responseMap = gson.fromJson(response.getContent(), new TypeToken<HashMap<String, Object>>() {
            }.getType());
            responseMap.put("isTokenRefreshed", true);
            responseMap.put("oauthToken", oAuthToken);
            response.setContent(gson.toJson(responseMap));
        }
        return response;
    }

    /**
     * Fallback for /tfsAuth requests that are not POST. It parses the raw body with Gson, expects
     * the token under "oAuthToken" with a capital A, and never refreshes tokens.
     */
    @RequestMapping(value = "/tfsAuth")
    public TFSResponse tfsAuthenticationNew(@RequestBody String payload) {
        Gson g = new Gson();
        TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>() {};
        HashMap<String,Object> reqbody = g.fromJson(payload,T.getType());
        String tfsURL = (String) reqbody.get("url");
        String userName = (String) reqbody.get("userName");
        String password = (String) reqbody.get("password");
        String almId = (String) reqbody.get("almAccountId");
        String isProfileStr = (String) reqbody.get("isProfile");
        HashMap<String , Object> oAuth = (HashMap<String, Object>) reqbody.get("oAuthToken");
        AzureOAuthToken oAuthToken = null;
        if (PropertyValidator.isValid(oAuth)) {
            oAuthToken = new AzureOAuthToken(oAuth);
        }
        boolean isProfile = PropertyValidator.isValid(isProfileStr) && isProfileStr.equals("true") ? true : false;

        if (isProfile) {
            // Profile mode here looks up the stored password whenever none was sent, even when a
            // token is also present; both are passed on.
            if (!PropertyValidator.isValid(password) && PropertyValidator.isValid(almId)) {
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
                User userObject = userRepository.findOne(user.getId());
                List<AlmAccUser> almCredentials = userObject.getAlmCredentials();
                if (PropertyValidator.isValid(almCredentials)) {
                    for (AlmAccUser cred : almCredentials) {
                        if (cred.getAlmAccId().equals(almId)) {
                            password = cred.getAlmPassword();
                            break;
                        }
                    }
                }
            }
        } else {
            // Account mode takes the stored account password whenever an account id is given,
            // replacing any password in the request.
            if (PropertyValidator.isValid(almId)) {
                AlmAccount almAccount = almAccountRepository.findOne(almId);
                password = almAccount.getPassword();
            }
        }
        // The resolved password and any token go to a single authenticate call together.
        return tfsUtils.authenticate(tfsURL, userName, password, oAuthToken);
    }

    /**
     * Turns the risk feature on or off for the current company, found through the session user's
     * reloaded memberships, and returns the flag as set before the save.
     */
    @RequestMapping(value = "/updateRiskEnableFlag/{riskEnabled}")
    public Boolean updateRiskEnableFlag(@PathVariable("riskEnabled") Boolean riskEnabled) {
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        User userObject = userRepository.findOne(user.getId());
        UserCompany userCompany = userObject.getUserCompanies().stream()
                .filter(uCompany -> uCompany.getCompany().getId().equals(UserContextUtil.getUserContext().getCurrentCompany().getId()))
                .findFirst().orElse(null);
        userCompany.getCompany().setRiskEnabled(riskEnabled);
        companyRepository.save(userCompany.getCompany());
        return userCompany.getCompany().isRiskEnabled();
    }

    @RequestMapping(value = "/ldapGroups")
    public List<LdapUser> getLdapGroups() {
        return ldapService.listGroups();
    }

    /**
     * The body is the raw group DN string, not JSON; Spring passes it through as text to the LDAP
     * service.
     */
    @RequestMapping(value = "/ldapUsers")
    public List<LdapUser> getLdapUsers(@RequestBody String groupDn) {
        return ldapService.listUsers(groupDn);
    }

    /**
     * Returns a two-slot array: slot 0 holds every group with its workspace access roles attached,
     * slot 1 the company's unarchived users with per-company flags lifted onto the user object.
     */
    @RequestMapping(value = "/groups")
    public Object[] getGroups() {
        Object[] objects = new Object[2];
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        List<Group> groups = groupRepository.findAll();
        // One query fetches the roles of all groups at once; they are then matched to groups in
        // memory, costing groups times roles comparisons instead of one query per group.
        List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByGroupIn(groups);
        for (int i = 0; i < groups.size(); i++) {
            for (WorkSpaceAccessRole accessRole : accessRoles) {
                Group group = groups.get(i);
                if (PropertyValidator.isValid(accessRole.getGroup()) && group.getId().equals(accessRole.getGroup().getId())) {
                    // A group without roles starts with a null list. contains relies on
                    // WorkSpaceAccessRole equality to keep one role from being listed twice.
                    if (!PropertyValidator.isValid(group.getAccessRoles())) {
                        group.setAccessRoles(new ArrayList<>());
                    }
                    if (!group.getAccessRoles().contains(accessRole)) {
                        group.getAccessRoles().add(accessRole);
                    }
                }
            }
        }

        // Queried by the current company id; the flag copying below reads the membership for that
        // same id.
        List<User> users = customRepository.findUnarchviedUsersByCompany(cid);
        for(int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            // Copies the current company's membership flags onto the user's top-level fields for
            // the client. isSuperAdmin and isAdmin both take the membership's admin flag. These
            // copies are not saved.
            for (int j = 0; j < user.getUserCompanies().size(); j++) {
                if (user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
                    user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
                    user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
                    user.setIsActive(user.getUserCompanies().get(j).getIsActive());
                    user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
                }
            }
        }
        objects[0] = groups;
        objects[1] = users;
        return objects;
    }

    @RequestMapping(value = "/groupstolink")
    public List<Group> getGroupsToLink() {
        // A single page of 10,000 groups, so larger collections are cut at that size.
        // getWorkSpaces, saveWorkSpace and getUsers reuse this method for their group lists.
        Pageable pageable = new PageRequest(0, 10000);
        Page<Group> page = groupRepository.findAll(pageable);
        return page.getContent();
    }

    @RequestMapping(value = "/userstolink")
    public List<User> getUsersToLink() {
        return customRepository.findUnarchviedUsersByCompany(UserContextUtil.getUserContext().getCurrentCompanyId());
    }

    /**
     * Grants admin in the current company by setting isAdmin on the matching membership. The user
     * is saved even when no membership matches; an unknown id returns null.
     */
    @RequestMapping(value = "/markadmin/{uid}")
    public User markSuperAdmins(@PathVariable("uid") String id) {
        User user = userRepository.findById(id);
        if (PropertyValidator.isValid(user)) {
            if (PropertyValidator.isValid(user.getUserCompanies())) {
                String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
                if (PropertyValidator.isValid(user.getUserCompanies())) {
                    for (int i = 0; i < user.getUserCompanies().size(); i++) {
                        if (cid.equals(user.getUserCompanies().get(i).getCompany().getId())) {
                            user.getUserCompanies().get(i).setIsAdmin(true);
                            break;
                        }
                    }
                }

            }
            return userRepository.save(user);
        } else {
            return null;
        }
    }

    @RequestMapping(value = "/unmarkadmin/{uid}")
    public User unmarkSuperAdmins(@PathVariable("uid") String id) {
        // the company must keep at least one admin
        List<User> superAdmins = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isAdmin(UserContextUtil.getUserContext().getCurrentCompanyId(), true);
        // Example: with exactly one admin left, any unmark request returns null and changes
        // nothing, whichever user id is given.
        if (PropertyValidator.isValid(superAdmins) && superAdmins.size() <= 1) {
            return null;
        } else {
            // From here the flow mirrors markSuperAdmins, with the admin flag set to false.
            User user = userRepository.findById(id);
            if (PropertyValidator.isValid(user)) {
                if (PropertyValidator.isValid(user.getUserCompanies())) {
                    String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
                    if (PropertyValidator.isValid(user.getUserCompanies())) {
                        for (int i = 0; i < user.getUserCompanies().size(); i++) {
                            if (cid.equals(user.getUserCompanies().get(i).getCompany().getId())) {
                                user.getUserCompanies().get(i).setIsAdmin(false);
                                break;
                            }
                        }
                    }

                }
                return userRepository.save(user);
            } else {
                return null;
            }

        }
    }


	/**
	 * Tells the login and admin pages which sign-in modes apply. Each flag starts false and is
	 * switched on only by stored configuration: LDAP authorization and login from the first
	 * Config, forced SAML login from the tenant's SAML config, and the stored provider token
	 * below.
	 */
	@RequestMapping("/authorizationMode")
	public ResponseEntity<Object> checkAutherizationMode() {
		HashMap<String, Object> response = new HashMap<String, Object>();
		Config config = this.retrieveConfiguration();
		response.put("ldap", false);
		response.put("login", false);
		if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getLdapConfig())) {
			response.put("ldap", config.getLdapConfig().isAuthorization());
			response.put("login", config.getLdapConfig().isLogin());
		}
		response.put("samlForceLogin", false);
		// Without a current company in the session, samlForceLogin stays false and no SAML lookup
		// is made.
		if (UserContextUtil.getUserContext().getCurrentCompany() != null) {
			SAMLConfig samlConfig = samlConfigRepository
					.findByTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			response.put("samlForceLogin", (samlConfig != null && samlConfig.isForceLogin()) ? true : false);
		}
		// The provider name is matched exactly as stored. A token counts only when something
		// remains after all whitespace is removed, so a token made of spaces and newlines reports
		// false.
		ApiToken apiToken = apiTokenRepository.findByProvider("Okta");
		if(apiToken!=null && apiToken.getToken()!=null &&  !apiToken.getToken().replaceAll("\\s+", "").isEmpty()) {
			response.put("okta", true);
		}else {
			response.put("okta", false);
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Builds two lists for the admin management page: users who may be promoted, and the current
	 * admins.
	 */
	@RequestMapping("/superadmins")
	public ResponseEntity<Object> getSuperAdmins() {
		HashMap<String, Object> response = new HashMap<String, Object>();
		Config config = this.retrieveConfiguration();
		// Candidates are added only when LDAP authorization is off; they are unarchived,
		// non-admin, non-guest members of the current company. With LDAP authorization on, the
		// "users" key is absent.
		if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getLdapConfig())
				&& !config.getLdapConfig().isAuthorization()) {
			List<User> users = userRepository
					.findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdminAndUserCompanies_isGuest(
							UserContextUtil.getUserContext().getCurrentCompanyId(), false, false);
			response.put("users", users);
		}
		List<User> superAdmins = userRepository
				.findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdmin(
						UserContextUtil.getUserContext().getCurrentCompanyId(), true);

		// The derived query tests company id, archive and admin flag on the membership array
		// without tying them to one element, so a user who is admin in another company could
		// match. This filter keeps only users whose admin membership is for the current company.
		List<User> superAdminsForCurrentCompany = superAdmins.stream()
				.filter(superAdmin -> superAdmin.getUserCompanies().stream()
						.anyMatch(userCompany -> userCompany.getIsAdmin() && PropertyValidator.isValid(userCompany.getCompany())
								&& userCompany.getCompany().getId().equals(UserContextUtil.getUserContext().getCurrentCompanyId())))
				.collect(Collectors.toList());
		response.put("superAdmins", superAdminsForCurrentCompany);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Returns the user's notification preferences, creating defaults on first read, plus a map
	 * from each EnumEmailConfig code to its display narrative. An unknown id yields only the
	 * narrative map, which is then empty.
	 */
	@RequestMapping("/get/userpreference/{id}")
	@ResponseBody
	public ResponseEntity<Object> getUserPreference(@PathVariable("id") String id) {
		User user = userRepository.findById(id);
		HashMap<String, Object> response = new HashMap<String, Object>();
		HashMap<String, String> enumNarrativeByCode = new HashMap<>();

		if (PropertyValidator.isValid(user)) {
			if (PropertyValidator.isValid(user.getUserPreferences())
					&& PropertyValidator.isValid(user.getUserPreferences().getEmailConfig())) {

				HashMap<String, Map<String, Preferences>> emailConfig = user.getUserPreferences().getEmailConfig();
				// A stored set may lack the "Objective" category; it is then added with defaults
				// for every EnumEmailConfig code and saved, so the next read finds it.
				if (!PropertyValidator.isValid(emailConfig.get("Objective"))) {

					HashMap<String, Preferences> preferencesMap = new HashMap<String, Preferences>();
					// One Preferences instance created with false is placed under every code, so
					// all codes in the category share the same object.
					Preferences preferences = new Preferences(false);
					preferences.getDefaultActionTypes();

					for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {

						preferencesMap.put(enumItem.getCode(), preferences);
						enumNarrativeByCode.put(enumItem.getCode(), enumItem.getNarrative());
					}
					emailConfig.put("Objective", preferencesMap);
					user.getUserPreferences().setEmailConfig(emailConfig);
					user = userRepository.save(user);
				}
				response.put("userPreferences", user.getUserPreferences());
				// The narrative map is filled here for the response, whether or not a default
				// category was added.
				for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {

					enumNarrativeByCode.put(enumItem.getCode(), enumItem.getNarrative());
				}
			} else {
				
				// No stored email config: a complete preference set is built. enableForDependency
				// and enableForObjective keep an existing valid value and otherwise default to
				// true.
				UserPreferences userPreferences = new UserPreferences();
				if (PropertyValidator.isValid(user.getUserPreferences())
						&& PropertyValidator.isValid(user.getUserPreferences().isEnableForDependency())) {
					userPreferences.setEnableForDependency(user.getUserPreferences().isEnableForDependency());
				} else {
					userPreferences.setEnableForDependency(true);
				}
				
				if (PropertyValidator.isValid(user.getUserPreferences())
						&& PropertyValidator.isValid(user.getUserPreferences().isEnableForObjective())) {
					userPreferences.setEnableForObjective(user.getUserPreferences().isEnableForObjective());
				} else {
					userPreferences.setEnableForObjective(true);
				}
				
				HashMap<String, Preferences> preferencesMap = new HashMap<String, Preferences>();
				Preferences preferences = new Preferences(false);
				preferences.getDefaultActionTypes();
				for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {

					preferencesMap.put(enumItem.getCode(), preferences);
					enumNarrativeByCode.put(enumItem.getCode(), enumItem.getNarrative());
				}

				HashMap<String, Map<String, Preferences>> emailConfig = new HashMap<String, Map<String, Preferences>>();

				// The four categories receive the same map instance, and every code in it points
				// at the single shared Preferences object.
				emailConfig.put("Dependency", preferencesMap);
				emailConfig.put("SOS", preferencesMap);
				emailConfig.put("Risk", preferencesMap);
				emailConfig.put("Objective", preferencesMap);

				userPreferences.setEmailConfig(emailConfig);
				user.setUserPreferences(userPreferences);
				// Saved so the defaults exist from now on; the response returns the new preference
				// set.
				userRepository.save(user);
				response.put("userPreferences", userPreferences);

			}

		}
		response.put("narrativeByCode", enumNarrativeByCode);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Replaces the preferences of one category, named by the "type" key, for a user and returns
	 * the stored preference set. A missing user or preferences map answers 400 with a message.
	 */
	@RequestMapping("/save/scheduler/userpreference")
	public ResponseEntity saveSchedulerPreference(@RequestBody HashMap requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		String type = (String) requestBody.get("type");
		String userId = (String) requestBody.get("userId");
		// The body is a raw HashMap, so nested values arrive as plain maps from Jackson; the cast
		// to a map of Preferences is unchecked, and the values are stored as received.
		Map<String, Preferences> preferences = (Map<String, Preferences>) requestBody.get("preferences");
		User user = userRepository.findById(userId);

		HashMap<String, Map<String, Preferences>> emailConfig = new HashMap<String, Map<String, Preferences>>();
		if (PropertyValidator.isValid(user) && PropertyValidator.isValid(preferences)) {

			if (PropertyValidator.isValid(user.getUserPreferences())) {

				if (PropertyValidator.isValid(user.getUserPreferences().getEmailConfig())) {
					// Starts from the stored config so other categories survive; only the key
					// named by type is replaced.
					emailConfig = user.getUserPreferences().getEmailConfig();
				}
				emailConfig.put(type, preferences);
				user.getUserPreferences().setEmailConfig(emailConfig);
			} else {

				// A user without preferences gets a new set holding just this category.
				UserPreferences userPreferences = new UserPreferences();
				emailConfig.put(type, preferences);
				userPreferences.setEmailConfig(emailConfig);
				user.setUserPreferences(userPreferences);
			}
			userRepository.save(user);
		} else {
			responseJson.put("message", "Request must contain preferences");
			return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		}
		responseJson.put("preferences", user.getUserPreferences());
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	/**
	 * Applies one of three changes to a user's preferences: a category's map, the dependency
	 * master switch (enableAll) or the objective master switch (enableAllObj). Only the first
	 * present one is applied, in that order. Returns the saved preferences, or null when the user
	 * is unknown or anything throws.
	 */
	@RequestMapping("/save/userpreference")
	public UserPreferences saveUserPreference(@RequestBody String requestBody) {
		try {
			Gson gson = new Gson();
			/* Object Convertion */
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			// Parsed with Gson, so JSON booleans become Boolean values and nested objects become
			// maps; the casts below rely on that.
			HashMap<String, Object> requestMap = gson.fromJson(requestBody, T.getType());
			String type = (String) requestMap.get("type");
			String userId = (String) requestMap.get("userId");
			Map<String, Preferences> preferencesMap = null;
			if (PropertyValidator.isValid(requestMap.get("preferences"))) {
				preferencesMap = (Map<String, Preferences>) requestMap.get("preferences");
			}
			Object enableAllPreferences = null;
			Object enableAllObjPreferences = null;
			if (PropertyValidator.isValid(requestMap.get("enableAll"))) {
				enableAllPreferences = (boolean) requestMap.get("enableAll");
			}
			if (PropertyValidator.isValid(requestMap.get("enableAllObj"))) {
				enableAllObjPreferences = (boolean) requestMap.get("enableAllObj");
			}

			User user = userRepository.findById(userId);

			HashMap<String, Map<String, Preferences>> emailConfig = new HashMap<String, Map<String, Preferences>>();
			if (PropertyValidator.isValid(user)) {

				if (PropertyValidator.isValid(user.getUserPreferences())) {

					// Example: a request carrying both preferences and enableAll updates the
					// category map and ignores enableAll.
					if (PropertyValidator.isValid(preferencesMap)) {

						if (PropertyValidator.isValid(user.getUserPreferences().getEmailConfig())) {
							emailConfig = user.getUserPreferences().getEmailConfig();
						}
						emailConfig.put(type, preferencesMap);
						user.getUserPreferences().setEmailConfig(emailConfig);
					} else if (PropertyValidator.isValid(enableAllPreferences)) {

						user.getUserPreferences().setEnableForDependency((boolean) enableAllPreferences);
					} else if (PropertyValidator.isValid(enableAllObjPreferences)) {

						user.getUserPreferences().setEnableForObjective((boolean) enableAllObjPreferences);
					}
				} else {

					// Without stored preferences a new set is created holding only the requested
					// change, then attached to the user.
					UserPreferences userPreferences = new UserPreferences();
					if (PropertyValidator.isValid(preferencesMap)) {

						emailConfig.put(type, preferencesMap);
						userPreferences.setEmailConfig(emailConfig);
					} else if (PropertyValidator.isValid(enableAllPreferences)) {

						userPreferences.setEnableForDependency((boolean) enableAllPreferences);
					} else if (PropertyValidator.isValid(enableAllObjPreferences)) {

						userPreferences.setEnableForObjective((boolean) enableAllObjPreferences);
					}
					user.setUserPreferences(userPreferences);
				}
				userRepository.save(user);
				
				return  user.getUserPreferences();
			} else {
				return null;
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return null;
	}

	/**
	 * Saves a group and keeps the two-way link between groups and users consistent: the group's
	 * set of user ids and each user's set of group ids. LDAP entries that are not yet users are
	 * turned into users on the way. Returns the saved group under "group", plus "groupLdapUsers"
	 * when entries were converted.
	 */
	@RequestMapping("/save/group")
	public ResponseEntity<Object> saveGroup(@RequestBody Group group) {
		Group groupr = null;
		HashMap<String, Object> response = new HashMap<String, Object>();

		// Existing group: the stored user set is compared with the incoming one to find who left
		// and who joined.
		if (PropertyValidator.isValid(group.getId())) {
			Group savedGroup = groupRepository.findOne(group.getId());

			Set<String> savedUsers = savedGroup.getUsers();
			Set<String> inComingUsers = group.getUsers();
			if (!PropertyValidator.isValid(savedUsers))
				savedUsers = new HashSet<String>();
			if (!PropertyValidator.isValid(inComingUsers))
				inComingUsers = new HashSet<String>();

			// Guava's Sets.difference returns a live view. Example: stored {a,b} and incoming
			// {b,c} give removed {a} here and added {c} below.
			Set<String> deletedUserIds = Sets.difference(savedUsers, inComingUsers);
			List<User> savedDeletedUsers = userRepository.findByIdIn(deletedUserIds);

			if (PropertyValidator.isValid(savedDeletedUsers)) {
				for (User user : savedDeletedUsers) {
					if (PropertyValidator.isValid(user.getGroups())) {
						// Users who left lose this group id; users whose group set is missing are
						// skipped.
						user.getGroups().remove(group.getId());
					}
				}
				userRepository.save(savedDeletedUsers);
			}

			Set<String> newUserIds = Sets.difference(inComingUsers, savedUsers);
			List<User> savedNewUsers = userRepository.findByIdIn(newUserIds);
			HashSet<String> gps = new HashSet<String>();
			gps.add(group.getId());

			if (PropertyValidator.isValid(savedNewUsers)) {
				for (User user : savedNewUsers) {
					// Users who joined gain this group id, starting a new set when they had none.
					Set<String> userGroups = user.getGroups();
					if (userGroups == null) {
						userGroups = new HashSet<String>();
					}
					userGroups.add(group.getId());
					user.setGroups(userGroups);
				}
				userRepository.save(savedNewUsers);
			}
			// Unsaved LDAP entries are converted only when the request also brings new user ids.
			if (PropertyValidator.isValid(newUserIds) && PropertyValidator.isValid(group.getUsersUnsaved())) {

				convertLdapUserToKendisGroupUser(group, response);
			}
			// Access roles are attached to the returned group after this save, so they appear in
			// the response; no second save follows in this branch.
			groupr = groupRepository.save(group);

			List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByGroup(groupr);
			if (PropertyValidator.isValid(accessRoles)) {
				for (WorkSpaceAccessRole accessRole : accessRoles) {
					if (!PropertyValidator.isValid(groupr.getAccessRoles())) {
						groupr.setAccessRoles(new ArrayList<WorkSpaceAccessRole>());
					}

					if (!groupr.getAccessRoles().contains(accessRole)) {
						groupr.getAccessRoles().add(accessRole);
					}
				}
			}

		} else {
			// New group: saved first so it has an id that users and the conversion helper can
			// reference.
			groupr = groupRepository.save(group);

			// A new group has no stored users, so the difference below yields every incoming id.
			Set<String> savedUsers = null;
			Set<String> inComingUsers = group.getUsers();
			if (!PropertyValidator.isValid(savedUsers))
				savedUsers = new HashSet<String>();
			if (!PropertyValidator.isValid(inComingUsers))
				inComingUsers = new HashSet<String>();

			Set<String> newUserIds = Sets.difference(inComingUsers, savedUsers);
			List<User> savedNewUsers = userRepository.findByIdIn(newUserIds);

			if (PropertyValidator.isValid(savedNewUsers)) {
				for (User user : savedNewUsers) {
					if (!PropertyValidator.isValid(user.getGroups())) {
						user.setGroups(new HashSet<String>());
					}
					user.getGroups().add(group.getId());
				}
				userRepository.save(savedNewUsers);
			}

			// After conversion the group's user set holds the new users' real ids, so the group is
			// saved again to store them.
			if (PropertyValidator.isValid(group.getUsersUnsaved())) {

				convertLdapUserToKendisGroupUser(groupr, response);
				groupr = groupRepository.save(groupr);
			}
		}
		response.put("group", groupr);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/group/{id}")
	public Group getGroup(@PathVariable("id") String id) {
		return groupRepository.findOne(id);
	}

	/**
	 * Hard delete of the posted group. The delete endpoint with type "group" archives instead and
	 * refuses groups used by workspaces.
	 */
	@RequestMapping("/remove/group")
	public void removeGroup(@RequestBody Group group) {
		groupRepository.delete(group);
	}

	/**
	 * Returns issue types sorted by sequence and every ALM account. With a css request parameter,
	 * the text of the admin stylesheet on the classpath is added as well.
	 */
	@RequestMapping("/issuetypes")
	@ResponseBody
	public ResponseEntity<Object> getIssueTypes(HttpServletRequest request) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {

			// Default buckets are created before listing, on each call to this endpoint.
			customRepository.createDefaulBuckets();
			response.put("issueTypes", issueTypeRepository.findAllByOrderBySequenceAsc());
			response.put("almAcounts", almAccountRepository.findAll());
			if (PropertyValidator.isValid(request.getParameter("css"))) {
				InputStream is = null;
				is = getClass().getResourceAsStream("/static/assets/css/admin.css");
				// The stylesheet is read into one string. Any failure in this method is logged at
				// debug, and the response keeps whatever was filled before it.
				response.put("css", IOUtils.toString(is));
			}
		} catch (Exception e) {
			LOGGER.debug("issuetypes exp  : " + StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/save/issuetype")
	public IssueType saveIssueType(@RequestBody IssueType issueType) {
		// Every save through this endpoint marks the colour as updated, whether or not the colour
		// changed.
		issueType.setColorUpdated(true);
		return issueTypeRepository.save(issueType);
	}

	@RequestMapping("/issuetype/sequence")
	public IssueType saveIssueTypeSequence(@RequestBody IssueType issueType) {

		try {
			// Only the sequence is copied from the request onto the stored issue type; other
			// request fields are ignored. An unknown id ends in the catch and a null body.
			IssueType type = issueTypeRepository.findOne(issueType.getId());

			type.setSequence(issueType.getSequence());
			issueTypeRepository.save(type);
			return type;
		} catch (Exception e) {
			LOGGER.debug("saveIssueTypeSequence exp  : " + StringUtils.getTraceString(e));
		}
		return null;
	}

	@RequestMapping("/issuetype/{id}")
	public IssueType getIssueType(@PathVariable("id") String id) {
		return issueTypeRepository.findOne(id);
	}

	@RequestMapping("/remove/issuetype")
	public void removeTeam(@RequestBody IssueType issueType) {
		issueTypeRepository.delete(issueType);
	}

	/**
	 * Lists workspace types through the service; an exception gives a null body with status 200,
	 * as do the other workspace-type handlers below.
	 */
	@RequestMapping("/workspacestype")
	public List<WorkSpaceType> getAllWorkSpacesTypes() {
		try {
			return workSpaceTypeService.getListOfAllWorkSpacesTypes();
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}

	}

	@RequestMapping(value="/save/workspacestype/sequence",method = RequestMethod.POST)
	public ResponseEntity<Object> updateWorkSpaceSequence(@RequestBody String payload) {
		try {
		    Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            // The body is parsed with Gson into a map and handed to the service unchanged; the
            // service builds the response.
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            Map<String, Object> responseJson = null;
		    return workSpaceTypeService.updateWorkSpaceSequence(requestBody);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	@RequestMapping(value="/save/workspacestype",method = RequestMethod.POST)
	public ResponseEntity<Object> saveWorkSpacesTypes(@RequestBody WorkSpaceType workSpaceType) {
		try {
			return workSpaceTypeService.saveNewWorkSpaceType(workSpaceType);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * save workspace type
	 */
	@RequestMapping(value = "/edit/workspacestype", method = RequestMethod.POST)
	public ResponseEntity<Object> editWorkSpacesTypes(@RequestBody WorkSpaceType workSpaceType) {
		// Editing shares saveNewWorkSpaceType with creation; the service receives the type as
		// posted, with or without an id.
		try {
			return workSpaceTypeService.saveNewWorkSpaceType(workSpaceType);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	@RequestMapping(value = "/remove/workspacestype", method = RequestMethod.POST )
	public ResponseEntity<Object> removeWorkSpacesTypes(@RequestBody WorkSpaceType workSpaceType) 
	{
		try
		{
			// Removal uses only the id; the rest of the posted type is ignored.
			return workSpaceTypeService.removeWorkSpaceType(workSpaceType.getId());
		}
		catch(Exception ex)
		{
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	@RequestMapping("/teams")
	public Object[] getTeams() {
		// Two-slot array: every team, then the workspaces that are not modules (isModule false or
		// absent).
		Object[] objects = new Object[2];

		List<Team> teams = teamRepository.findAll();
		objects[0] = teams;
		List<WorkSpace> workSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
		objects[1] = workSpaces;
		return objects;

	}

	@RequestMapping("/save/team")
	public Team saveTeam(@RequestBody Team team) {
		Team savedTeam = teamRepository.save(team);
		// Reloaded after the save so the response is the stored form of the team.
		Team dbTeam = teamRepository.findOne(savedTeam.getId());
		return dbTeam;

	}

	@RequestMapping("/team/{id}")
	public Team getTeam(@PathVariable("id") String id) {
		return teamRepository.findOne(id);
	}

	@RequestMapping("/remove/team")
	public void removeTeam(@RequestBody Team team) {
		teamRepository.delete(team);
	}

	/**
	 * Returns workspaces plus everything the workspace editor needs: groups, users with company
	 * flags, roles, level values and the workspaces that can be linked.
	 */
	@RequestMapping("/workspaces/{level}")
	public ResponseEntity<Object> getWorkSpaces(@PathVariable(required=false) String level) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		try
		{
			List<WorkSpace> workSpaces = new ArrayList<WorkSpace>();
			
			List<WorkSpace> allWorkSpaces = new ArrayList<WorkSpace>();
			
			// A level other than "-1" selects workspaces of that numeric level. A non-numeric
			// level throws here; the catch logs it and the response stays empty.
			if(PropertyValidator.isValid(level) && !level.equals("-1"))
			{
				
				workSpaces = workSpaceRepository.findByLevel(Integer.parseInt(level));
				
			} else {
				// Level "-1" or no level: non-module workspaces that have no type.
				allWorkSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
				
				if(PropertyValidator.isValid(allWorkSpaces))
				{
					for(WorkSpace workspace : allWorkSpaces) {
						if(!PropertyValidator.isValid(workspace.getType())) {
							workSpaces.add(workspace);
						}
					}
	
				}
			}
			
			
	    	List<Group> groups = getGroupsToLink();
			
	        // Same flag copying as in getGroups, keyed on the current company id.
	        List<User> users = customRepository.findUnarchviedUsersByCompany(cid);
	        
	        for(int i = 0; i < users.size(); i++)
	        {
	        	User user = users.get(i);
	        	for(int j = 0; j < user.getUserCompanies().size(); j++)
	        	{
	        		 if(user.getUserCompanies().get(j).getCompany().getId().equals(cid))
	 	        	{
	 	        		user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
	 	        		user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
	 	        		user.setIsActive(user.getUserCompanies().get(j).getIsActive());
	 	        		user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
	 	        	} 
	        	}
	        }
	    	
	    	// Same query as the level "-1" case but without the type filter, so typed workspaces
	    	// are linkable too.
	    	List<WorkSpace> workSpacesForLinking = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
	    	List<Role> roles = getRoles();
	    	
	    	response.put("workSpaces", workSpaces);
	    	response.put("groups", groups);
	    	response.put("users", users);
	    	response.put("roles", roles);
	    	response.put("levels", EnumWorkSpaceType.getAllValuesList());
	    	response.put("linkableWorkSpaces", workSpacesForLinking);
	    	
		}
		catch(Exception ex)
		{
			// A failure is logged and the reply is still 200 with whatever entries were filled.
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Creates or updates a workspace and rebuilds its access roles from the request. Returns the
	 * saved workspace with refreshed group and user lists.
	 */
	@RequestMapping(value = "/save/workspace", method = RequestMethod.POST)
	public ResponseEntity<Object> saveWorkSpace(@RequestBody WorkSpace workspace) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		
		if (PropertyValidator.isValid(workspace.getId())) {
			// Existing workspace: every stored access role is deleted first, so the request must
			// carry the complete role list; roles left out are lost.
			workSpaceAccessRoleRepository.delete(workSpaceAccessRoleRepository.findByWorkSpace(workspace));
		} else {
			if(PropertyValidator.isValid(workspace.getType()))
			{
				// New typed workspace: its key is generated from the type's prefix before the
				// first save.
				workspace.setKey(customRepository.generateKey(workspace.getType().getPrefix()));
			}
		}
		
		WorkSpace savedWorkSpace = workSpaceRepository.save(workspace);
		if (PropertyValidator.isValid(workspace.getAccessRoles())) {
			for (WorkSpaceAccessRole accessRole : workspace.getAccessRoles()) {
				// User-based role: only LDAP users need resolving; other users are used as sent.
				if (PropertyValidator.isValid(accessRole.getUser())) {
					// LDAP users are matched to an existing user by name, or created for the current company
					if(accessRole.getUser().isLdap())
					{
						// The directory entry's id is cleared so a save creates a new document
						// instead of reusing a foreign id. The match is by lower-cased user name
						// within the current company.
						accessRole.getUser().setId(null);
						User ldapUser = userRepository.findByUserCompanies_Company_IdAndUserNameIgnoreCase(UserContextUtil.getUserContext().getCurrentCompany().getId() ,accessRole.getUser().getUserName().toLowerCase());
						if(PropertyValidator.isValid(ldapUser))
						{
							accessRole.setUser(ldapUser);
						}
						else
						{
							// No match: a new user is created with one membership in the current
							// company, taking the guest flag from the entry, and with a
							// lower-cased user name.
							String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
							
			        		accessRole.getUser().setUserCompanies(new ArrayList<UserCompany>());
				        	UserCompany userCompany = new UserCompany();
				        	userCompany.setCompany(new Company(cid));
				        	userCompany.setIsGuest(accessRole.getUser().getIsGuest());
				        	accessRole.getUser().getUserCompanies().add(userCompany);
							
							accessRole.getUser().setUserName(accessRole.getUser().getUserName().toLowerCase());
							accessRole.setUser(userRepository.save(accessRole.getUser()));
						}
					}
				} 
				else if (PropertyValidator.isValid(accessRole.getGroup())) 
				{
					// LDAP groups are matched by exact title; an unknown title creates a new group
					// from the entry.
					if(accessRole.getGroup().isLdap())
					{
						accessRole.getGroup().setId(null);
						Group ldapGroup = groupRepository.findByTitle(accessRole.getGroup().getTitle());
						if(PropertyValidator.isValid(ldapGroup))
						{
							accessRole.setGroup(ldapGroup);
						}
						else
						{
							accessRole.setGroup(groupRepository.save(accessRole.getGroup()));
						}
					}
				}
				
				// Each role points at the saved workspace by id only, which is how the roles of a
				// new workspace get its generated id.
				accessRole.setWorkSpace(new WorkSpace(savedWorkSpace.getId()));
			}
			
			// The roles are saved after every user and group reference has been resolved.
			workSpaceAccessRoleRepository.save(workspace.getAccessRoles());
		}
		
		// Workspace details are logged at debug only on local deployments.
		if("true".equals(env.getProperty("isLocalDeployment"))) {
			LOGGER.debug(savedWorkSpace.log());
		}
		
		// A description is stored through the release-train service, keyed by the workspace id in
		// the request.
		if(PropertyValidator.isValid(workspace.getDescription()))
		{
			releasetrainService.saveAboutReleaseTrainDescription(workspace.getId(), workspace.getDescription());
		}
		
		// The reply carries the group page and the company's unarchived users so the editor can
		// refresh its pickers.
		List<Group> groups = getGroupsToLink();
		List<User> users = customRepository.findUnarchviedUsersByCompany(UserContextUtil.getUserContext().getCurrentCompanyId());
		response.put("workSpace", savedWorkSpace);
    	response.put("groups", groups);
    	response.put("users", users);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/update/workspace-order")
	public ResponseEntity<Object> updateWorkSpaceOrder(@RequestBody String payload) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		
		try
		{
			Gson g = new Gson(); 
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> requestBody = g.fromJson(payload,T.getType());  
			String id = (String) requestBody.get("workspaceId");
			// Gson reads JSON numbers as Double, hence the cast; a sequence of 3 is stored as 3.0.
			// A string sequence throws ClassCastException and the catch answers 400.
			Double sequence = (Double) requestBody.get("sequence");
			WorkSpace workSpace = workSpaceRepository.findOne(id);
			// An unknown id answers 200 with an empty map, without the success key.
			if(PropertyValidator.isValid(workSpace))
			{
				workSpace.setSequence(sequence);
				workSpaceRepository.save(workSpace);
				response.put("success", true);
			}
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		}
		
		catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
		
	}

	/**
	 * Makes a user a company admin, creating the user when the name is new. An existing user,
	 * found by case-insensitive name, replaces the request object entirely, so only its stored
	 * data is saved.
	 */
	@RequestMapping("/save/useradmin")
	public User saveAdmin(@RequestBody User user) 
	{
		User usr = null;
		List<String> emails = new ArrayList<String>();
		emails.add(user.getEmail());
		List<String> unames = new ArrayList<String>();
		unames.add(user.getUserName().toLowerCase());

        User duplicateUserByName = userRepository.findByUserNameIgnoreCase(user.getUserName());
        if(PropertyValidator.isValid(duplicateUserByName))
        {
        	// The top-level admin flags are set first; the loop below copies isSuperAdmin onto the
        	// current company's membership.
        	user = duplicateUserByName;
        	user.setIsAdmin(true);
    		user.setIsSuperAdmin(true);
        	if(PropertyValidator.isValid(user.getUserCompanies()))
	    	{
	        	user.setUserCompanies(user.getUserCompanies());
	        	String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
	        	
	    		if(PropertyValidator.isValid(user.getUserCompanies()))
	    		{
	    			for(int i = 0; i < user.getUserCompanies().size(); i++)
	    			{
	    				// If the user has memberships but none for the current company, the loop
	    				// changes nothing and no membership is added.
	    				if(cid.equals(user.getUserCompanies().get(i).getCompany().getId()))
	    		    	{
				        	user.getUserCompanies().get(i).setIsAdmin(user.getIsSuperAdmin());
				        	break;
				        }
	    			}
	    		}
			}
        	else
        	{
        		// A found user with no memberships gets one active admin membership in the current
        		// company.
        		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        		UserCompany userCompany = new UserCompany();
	        	userCompany.setCompany(new Company(cid));
	        	userCompany.setIsActive(true);
	        	userCompany.setIsAdmin(true);
	        	user.setUserCompanies(new ArrayList<UserCompany>());
	        	user.getUserCompanies().add(userCompany);
        	}
        	usr = userRepository.save(user);
        }
        else
        {
        	
        	// A new user is saved with one active admin membership in the current company;
        	// password and other fields are stored as sent.
        	String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        	UserCompany userCompany = new UserCompany();
        	userCompany.setCompany(new Company(cid));
        	userCompany.setIsActive(true);
        	userCompany.setIsAdmin(true);
        	user.setUserCompanies(new ArrayList<UserCompany>());
        	user.getUserCompanies().add(userCompany);
        	usr = userRepository.save(user);
		}
        return usr;
	}

	@RequestMapping("/workspace/{id}")
	public WorkSpace getWorkSpace(@PathVariable("id") String id) {
		// The workspace must exist, since setAccessRoles is later called on this lookup result.
		WorkSpace workSpace = workSpaceRepository.findOne(id);
		List<WorkSpaceAccessRole> accessRoles = new ArrayList<WorkSpaceAccessRole>();

		accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(workSpace);

		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		// Users on the roles get the current company's flags; group-based roles carry no user and
		// are skipped.
		for(WorkSpaceAccessRole accessRole : accessRoles)
		{
			User user = accessRole.getUser();
			if(PropertyValidator.isValid(user))
			{
				if(PropertyValidator.isValid(user.getUserCompanies()))
				{
					for(int j = 0; j < user.getUserCompanies().size(); j++)
					{
						if(user.getUserCompanies().get(j).getCompany().getId().equals(cid))
			        	{
			        		user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
			        		user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
			        		user.setIsActive(user.getUserCompanies().get(j).getIsActive());
			        		user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
			        	}
					}
				}
            }

		}
		
		workSpace.setAccessRoles(accessRoles);
		return workSpace;
	}

	@RequestMapping("/remove/workspace")
	public void removeWorkSpace(@RequestBody WorkSpace workspace) {
		workSpaceRepository.delete(workspace);
	}

	@RequestMapping("/roles")
	public List<Role> getRoles() {
		return roleRepository.findAll();
	}

	@RequestMapping("/rnp")
	public Object[] getRolesAndPermissions() {
		Object[] objects = new Object[2];

		objects[0] = roleRepository.findAll();
		// Slot 0 holds the stored roles, slot 1 every permission value from EnumPermission for the
		// role editor.
		objects[1] = EnumPermission.getAllValuesList();

		return objects;
	}

	@RequestMapping("/save/role")
	public Role saveRole(@RequestBody Role role) {
		return roleRepository.save(role);
	}

	@RequestMapping("/role/{id}")
	public Role getRole(@PathVariable("id") String id) {
		return roleRepository.findOne(id);
	}

	@RequestMapping("/remove/role")
	public void removeRole(@RequestBody Role role) {
		roleRepository.delete(role);
	}

	@RequestMapping("/almaccounts")
	public List<AlmAccount> getAlmAccounts() {
		return almAccountRepository.findAll();
	}

	@RequestMapping("/connect/accounts")
	public List<JiraConnectVO> getConnectAccounts() {
		return aLMSyncService.getConnectAccounts();
	}

	@RequestMapping("/connect/accounts/{accountId}")
	public JiraConnectVO getConnectAccountUser(@PathVariable("accountId") String accountId) {
		return aLMSyncService.getConnectAccountUser(accountId);
	}

	/**
	 * Reports whether a user has a record in the host-domain-user collection for a given domain;
	 * the records themselves are not returned.
	 */
	@RequestMapping(value = "/connect/useforuser", method = RequestMethod.POST)
	public ResponseEntity<Object> getCanUseConnectForUser(@RequestBody HashMap<String, String> requestPayload) {
		String domainId = requestPayload.get("domainId");
		String userId = requestPayload.get("userId");
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		Query query = new Query();
		query.addCriteria(Criteria.where("kendisUserId").is(userId));
        // The domain field is a DBRef, so its id is matched through the "$id" path. domainId must
        // be a 24-character hex string, or the ObjectId constructor throws.
        query.addCriteria(Criteria.where("atlassianHostDomain.$id").is(new ObjectId(domainId) ));
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("atlassianHostDomainUser").find(query.getQueryObject());
		List<DBObject> objects = dbCursorPrefix.toArray();
		if(PropertyValidator.isValid(objects)) {
			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Lists the host domains registered under the current company's URL prefix, each with its
	 * referenced host resolved into plain fields.
	 */
	@RequestMapping("/connect/use")
	public ResponseEntity<Object> getCanUseConnect() {
		String urlPrefix = UserContextUtil.getUserContext().getCurrentCompanyPrefix();
		
		Query query = new Query();
        query.addCriteria(Criteria.where("urlPrefix").is(urlPrefix));
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("atlassianHostDomain").find(query.getQueryObject());
		List<DBObject> objects = dbCursorPrefix.toArray();
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> hostDomains = new ArrayList<HashMap<String, Object>>();
		
		if(PropertyValidator.isValid(objects)) 
		{
			for(int i = 0; i < objects.size(); i++)
			{
				HashMap<String, Object> obj = new HashMap<String, Object>();
				
				DBObject vo = objects.get(i);
				// host is a DBRef and is not loaded automatically, so the host document is fetched
				// by its id below.
				DBRef hostRef = (DBRef) vo.get("host");
				
				// ObjectId values become strings through String.valueOf, so the client receives
				// plain hex ids; a missing defaultGroupId becomes the text "null".
				obj.put("id", String.valueOf(vo.get("_id")));
				obj.put("urlPrefix", (String)vo.get("urlPrefix"));
				obj.put("jiraUserId", (String)vo.get("jiraUserId"));
				obj.put("defaultGroupId", String.valueOf(vo.get("defaultGroupId")));
				HashMap<String, Object> host = new HashMap<String, Object>();				
				host.put("id", String.valueOf(hostRef.getId()));
				// resolve the referenced host document
				Query _query = new Query();
		        _query.addCriteria(Criteria.where("_id").is(hostRef.getId()));
				DBCursor _dbCursorPrefix = mongoTemplate.getCollection("atlassianHost").find(_query.getQueryObject());
				// A reference to a missing host leaves the host map with just its id.
				if(_dbCursorPrefix.hasNext()) {
					DBObject hostObj = _dbCursorPrefix.next();
					host.put("publicKey", (String)hostObj.get("publicKey"));
					host.put("oauthClientId", (String)hostObj.get("oauthClientId"));
					host.put("baseUrl", (String)hostObj.get("baseUrl"));
					host.put("productType", (String)hostObj.get("productType"));
					host.put("description", (String)hostObj.get("description"));
					host.put("addonInstalled", (Boolean)hostObj.get("addonInstalled"));
				}
				obj.put("host", host);
				hostDomains.add(obj);				
			}
		}
		
		responseJson.put("hostDomains", hostDomains);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Sets an ALM account active or inactive from a body with id and active. Gson yields Boolean
	 * for JSON true or false, which the cast expects. The account must exist.
	 */
	@RequestMapping(value="/account/status")
    @ResponseBody
    public ResponseEntity<Object> updateAlmAccountStatus(@RequestBody String requestStr) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson(); 
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr,T.getType());
		String almAccountId = (String) reqbody.get("id");
		Boolean isActive = (Boolean) reqbody.get("active");
		AlmAccount almAccount = almAccountRepository.findById(almAccountId);
		almAccount.setIsActive(isActive);
		almAccountRepository.save(almAccount);
		
		responseJson.put("id", almAccountId);
		responseJson.put("active", isActive);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

    /**
     * Creates or updates an ALM account. Secrets the client did not resend are restored from the
     * stored account, passwords are encrypted and, outside local deployments, moved to KMS form.
     * Jira link types are fetched on creation, Jira fields on each non-tfs save, and a new account
     * also gets a webhook and a profile sync.
     */
    @RequestMapping("/save/almaccount")
    public ResponseEntity<Object> saveAlmAccount(@RequestBody AlmAccount almaccount) {
        LOGGER.debug("[ALM-Save] saveAlmAccount called. id={} name={} type={} jiraAuthType={}",
                almaccount.getId(), almaccount.getName(), almaccount.getType(), almaccount.getJiraAuthType());
        LOGGER.debug("[ALM-Save] hasJiraOauthToken={} hasSecretKey={}",
                PropertyValidator.isValid(almaccount.getJiraOauthToken()),
                PropertyValidator.isValid(almaccount.getSecretKey()));
        if (PropertyValidator.isValid(almaccount.getJiraOauthToken())) {
            LOGGER.debug("[ALM-Save] incoming token: serverAuthType={} isCloud={} expiresAt={}",
                    almaccount.getJiraOauthToken().getServerAuthType(),
                    almaccount.getJiraOauthToken().isCloud(),
                    almaccount.getJiraOauthToken().getExpiresAt());
        }

        // Marks creation; the webhook and profile sync at the end run only for new accounts.
        boolean nuAlmAccount=false;
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        String loggedInCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        // The server-cache entry keyed by the company id plus "_OTK" is deleted on every save, so
        // it is rebuilt from the updated account.
        serverCacheRepository.deleteByKey(loggedInCompanyId + "_OTK");

        // No id means a new account. Accounts with an Azure or Jira token store an empty password;
        // password accounts store it encrypted.
        if ( ! PropertyValidator.isValid(almaccount.getId())) {
            nuAlmAccount=true;
            try {
                if( PropertyValidator.isValid(almaccount.getAzureOAuthToken())){
                    almaccount.setPassword("");
                }else if(PropertyValidator.isValid(almaccount.getJiraOauthToken())){
                    almaccount.setPassword("");
                }else {
                    almaccount.setPassword(EncDecUtility.encrypt(almaccount.getPassword()));
                }
            }catch (Exception ex){
                // An encryption failure is logged and the raw password stays on the account.
                LOGGER.error(StringUtils.getTraceString(ex));
            }
        }else if( PropertyValidator.isValid(almaccount.getJiraOauthToken())) {
            // Updating a Jira OAuth account: the client may omit secrets, which are reloaded from
            // the stored account in one of three cases; otherwise the token in the request is kept
            // as sent.
            JiraOauthToken jiraOauthToken = almaccount.getJiraOauthToken();
            // Server OAuth 2.0 without a secret key: secret key and token come from the store, and
            // the acting user becomes the token owner.
            if (JiraOauthToken.ServerAuthType.AUTH_2_0.equals(jiraOauthToken.getServerAuthType()) && ! PropertyValidator.isValid(almaccount.getSecretKey()) && !jiraOauthToken.isCloud()) {
                LOGGER.debug("[ALM-Save] AUTH_2_0 Server: secretKey missing from request. Loading from DB.");
                AlmAccount editAlm = almAccountRepository.findOne(almaccount.getId());
                almaccount.setSecretKey(editAlm.getSecretKey());
                almaccount.setOAuthTokenOwnerUserId(UserContextUtil.getUserContext().getLoggedInUser().getId());
                almaccount.setJiraOauthToken(editAlm.getJiraOauthToken());
                LOGGER.debug("[ALM-Save] AUTH_2_0 Server: Token OVERWRITTEN with DB token. expiresAt={}",
                        editAlm.getJiraOauthToken() != null ? editAlm.getJiraOauthToken().getExpiresAt() : "null");
            } else if((!PropertyValidator.isValid(jiraOauthToken.getPrivateKey())) && (!JiraOauthToken.ServerAuthType.AUTH_2_0.equals(jiraOauthToken.getServerAuthType()))
                && !jiraOauthToken.isCloud()) {
                // Server token of another kind without a private key: the stored token is used,
                // and authUrl and clientId are cleared.
                LOGGER.debug("[ALM-Save] OAuth1.0: privateKey missing. Loading token from DB.");
                AlmAccount editAlm = almAccountRepository.findOne(almaccount.getId());
                almaccount.setJiraOauthToken(editAlm.getJiraOauthToken());
                almaccount.setAuthUrl(null);
                almaccount.setClientId(null);
            } else if(!PropertyValidator.isValid(almaccount.getSecretKey()) && jiraOauthToken.isCloud()){
                // Cloud token without a secret key: token and secret key come from the store.
                LOGGER.debug("[ALM-Save] Cloud OAuth: secretKey missing. Loading token from DB.");
                AlmAccount editAlm = almAccountRepository.findOne(almaccount.getId());
                almaccount.setJiraOauthToken(editAlm.getJiraOauthToken());
                almaccount.setSecretKey(editAlm.getSecretKey());
            } else {
                LOGGER.debug("[ALM-Save] Token preserved from request. expiresAt={}", jiraOauthToken.getExpiresAt());
            }

        }else {
            // Updating an account without a Jira token: dependency link types are taken from the
            // stored account, as this form does not edit them.
            try {
                AlmAccount editAlm = almAccountRepository.findOne(almaccount.getId());
                almaccount.setDependencyLinkTypes(editAlm.getDependencyLinkTypes());
                // With neither password nor Azure token in the request, the stored, already
                // encrypted password is kept. The decrypt result is unused; if that call or
                // anything else in this block throws, the catch below runs.
                if ((!PropertyValidator.isValid(almaccount.getPassword())) && (!PropertyValidator.isValid(almaccount.getAzureOAuthToken()))) {
                    almaccount.setPassword(editAlm.getPassword());
                    EncDecUtility.decrypt(almaccount.getPassword());
                }
                // An Azure account sent without a secret key keeps the stored one.
                if(PropertyValidator.isValid(almaccount.getAzureOAuthToken()) && !PropertyValidator.isValid(almaccount.getSecretKey())){
                    almaccount.setSecretKey(editAlm.getSecretKey());
                }
            }catch(Exception decryptException){
                // On an exception, a password present on the account is encrypted before saving,
                // unless the account uses an Azure token.
                if (PropertyValidator.isValid(almaccount.getPassword()) && ! PropertyValidator.isValid(almaccount.getAzureOAuthToken())) {
                    try {
                        almaccount.setPassword(EncDecUtility.encrypt(almaccount.getPassword()));
                    } catch (Exception encException) {
                        LOGGER.error(StringUtils.getTraceString(encException));
                    }
                }
                LOGGER.error(StringUtils.getTraceString(decryptException));
            }
        }

        // Outside local deployments, a password not yet in KMS form is decrypted and re-encrypted
        // with KMS; a failure is logged and the value is left as it was. The isLocalDeployment
        // property must be set, since equals is called on it.
        if(!EncDecUtility.isKMSEncryption(almaccount.getPassword()) && !env.getProperty("isLocalDeployment").equals("true")) {
            try {
                almaccount.setPassword(EncDecUtility.encryptKMS(EncDecUtility.decrypt(almaccount.getPassword())));
            }catch(Exception exp){
                LOGGER.error(StringUtils.getTraceString(exp));
            }
        }

        boolean isNewJiraAcc = false;
        // A new account whose type is not "tfs" is treated as Jira: its issue link types are
        // fetched before the first save, while it still has no id.
        if (almaccount.getId() == null && !(almaccount.getType().equals("tfs"))) {
            isNewJiraAcc = true;
            aLMSyncService.retrieveJiraIssueLinkTypesForAlmAccount(almaccount);
        }

        LOGGER.debug("[ALM-Save] Saving ALM account to DB. id={} hasToken={}",
                almaccount.getId(), PropertyValidator.isValid(almaccount.getJiraOauthToken()));
        if (PropertyValidator.isValid(almaccount.getJiraOauthToken())) {
            LOGGER.debug("[ALM-Save] Final token state before save: serverAuthType={} expiresAt={}",
                    almaccount.getJiraOauthToken().getServerAuthType(),
                    almaccount.getJiraOauthToken().getExpiresAt());
        }
        AlmAccount alm = almAccountRepository.save(almaccount);
        LOGGER.debug("[ALM-Save] ALM account saved. id={} updatedOn={}", alm.getId(), alm.getUpdatedOn());
        // Jira fields are fetched after every save of a non-tfs account, new or existing.
        if (!almaccount.getType().equals("tfs")) {
            aLMSyncService.retrieveJiraFields(almaccount, null);
        }
        if (nuAlmAccount) {
            try {
                // New accounts only: a webhook is created from the URL the client sent, and the
                // account is saved a second time after that call. The webhook key holds the
                // created URL, or false when none came back or the call threw.
                String webhookURL = webHookSyncService.createWebhook(almaccount.getWebhookURL(),alm);
                alm = almAccountRepository.save(alm);
                responseJson.put("webhook", (PropertyValidator.isValid(webhookURL) ? webhookURL : false ));
            } catch (Exception exp) {
                responseJson.put("webhook", false);
            }
            // A profile sync runs for password accounts with no Jira or Azure token and for Jira
            // OAuth 1.0 accounts; other token accounts are not synced here.
            boolean needForSync = false;
            if (PropertyValidator.isValid(almaccount.getPassword()) && (JiraOauthToken.isEmptyJiraAuth2Token(almaccount.getJiraOauthToken())) && (AzureOAuthToken.isEmptyToken(almaccount.getAzureOAuthToken()))) {
                needForSync = true;
            } else if (PropertyValidator.isValid(almaccount.getJiraOauthToken()) && (JiraOauthToken.ServerAuthType.AUTH_1_0.equals(almaccount.getJiraOauthToken().getServerAuthType())) ) {
                needForSync = true;
            }
            if (needForSync) {
                aLMSyncService.updateUserProfileOnAlmCreate(almaccount);
            }
        }
        // The saved account is returned through copyWithoutPwd, so the password is left out of the
        // reply.
        responseJson.put("almAccount",alm.copyWithoutPwd());
        // Marks the onboarding step for connecting an ALM account as done after each save.
        userService.setOnboardingMeta("Connect_To_Jira",true);
        return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
    }

    /**
     * Looks up a Jira Cloud site's cloud id by calling a fixed tenant-info path on the site.
     * Errors are reported in an "error" key with status 200, so the client checks the body rather
     * than the status.
     */
    @RequestMapping("/jira/cloud-id")
    public ResponseEntity<Object> fetchJiraCloudId(@RequestParam String siteUrl) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            // Trailing slashes are stripped before parsing, so a site URL ending in "///" becomes
            // the bare site URL and the appended path gets a single slash. A malformed URL makes
            // URI.create throw IllegalArgumentException.
            URI uri = URI.create(siteUrl.replaceAll("/+$", ""));
            String host = uri.getHost();
            // Only hosts ending in .atlassian.net or .jira.com are contacted; any other host, or a
            // URL without one, is refused before a request leaves the server.
            if (host == null || (!host.endsWith(".atlassian.net") && !host.endsWith(".jira.com"))) {
                responseJson.put("error", "Invalid Jira site URL. Only *.atlassian.net and *.jira.com domains are allowed.");
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
            // Plain http is refused as well, so the call is made only over HTTPS.
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                responseJson.put("error", "Only HTTPS URLs are allowed.");
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
            String url = uri.toString() + "/_edge/tenant_info";
            // Ten-second connect and socket timeouts keep a slow site from holding the request
            // thread.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(10000).build();
            // try-with-resources closes the response and the client when the block ends, on
            // success or failure.
            try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                 CloseableHttpResponse httpResponse = client.execute(new HttpGet(url))) {
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String body = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
                    JsonObject json = new JsonParser().parse(body).getAsJsonObject();
                    JsonElement cloudIdEl = json.get("cloudId");
                    // A cloudId field that is absent or JSON null is reported as not found.
                    if (cloudIdEl != null && !cloudIdEl.isJsonNull()) {
                        responseJson.put("cloudId", cloudIdEl.getAsString());
                    } else {
                        responseJson.put("error", "Cloud ID not found in the response.");
                    }
                } else {
                    responseJson.put("error", "Could not fetch Cloud ID. HTTP " + httpResponse.getStatusLine().getStatusCode());
                }
            }
        } catch (IllegalArgumentException e) {
            // Malformed URLs arrive here as IllegalArgumentException and get their own message;
            // every other failure shares the general one below.
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "Invalid URL format.");
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "Failed to fetch Cloud ID. Please verify the Jira URL and try again.");
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Creates a Jira webhook for an existing ALM account, using the originURL from the JSON body.
     * Any failure answers {"error":true} with status 200.
     */
    @RequestMapping("/almaccount/{id}/createwebhook")
    @ResponseBody
    public ResponseEntity<Object> createWebHook(@PathVariable("id") String id, @RequestBody  String originURLParams, HttpServletRequest request) {
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, String> paramMap = gson.fromJson(originURLParams, typeToken.getType());
        String originURL = paramMap.get("originURL");
        AlmAccount almAcc = AlmUtils.getALMAcount(id, almAccountRepository);
        try{
            String jiraWebhook = webHookSyncService.createWebhook(originURL, almAcc);
            responseJson.put("webhook",jiraWebhook);
        }catch (Exception exp){
            responseJson.put("error",true);
        }
        return new ResponseEntity<Object>(responseJson,HttpStatus.OK);

    }

    /**
     * Returns an ALM account for editing, with three extra facts: whether sessions use it, whether
     * its password is KMS-encrypted, and the state of its Jira webhook.
     */
    @RequestMapping("/almaccount/{id}")
    @ResponseBody
    public ResponseEntity<Object> getAlmAccount(@PathVariable("id") String id,@RequestBody  String originURLParams, HttpServletRequest request) {
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, String> paramMap = gson.fromJson(originURLParams, typeToken.getType());
        String originURL = paramMap.get("originURL");
        AlmAccount almaccount = almAccountRepository.findOne(id);
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        responseJson.put("almaccount",almaccount);

        // An id-only stub is enough for the configuration lookup by account.
        AlmAccount _alm = new AlmAccount();
        _alm.setId(id);
        List<AlmConfigurations> almConfigs = almConfigurationsRepository.findByAlmAccount(_alm);
        if (PropertyValidator.isValid(almConfigs)) {
            List<Session> sessions = sessionRepository.findSessionsByAlmConfigurationsIn(almConfigs);
           List<String> sessionsCount=new ArrayList<>();
            if (PropertyValidator.isValid(sessions)) {
                // When any session uses the account, "sessions" holds a one-element list with an
                // empty string; it signals use rather than counting sessions. Without sessions the
                // key is absent.
                sessionsCount.add(new String());
                responseJson.put("sessions",sessionsCount);
            }
        }
        if(PropertyValidator.isValid(almaccount) && EncDecUtility.isKMSEncryption(almaccount.getPassword())){
            responseJson.put("isKms",true);
        }else{
            responseJson.put("isKms",false);
        }
        // Webhooks are checked only for URLs ending in "atlassian.net"; other accounts report
        // false.
        if (PropertyValidator.isValid(almaccount) && PropertyValidator.isValid(almaccount.getUrl()) && almaccount.getUrl().endsWith("atlassian.net") ){
            boolean isCloud = PropertyValidator.isValid(almaccount.getJiraOauthToken()) && almaccount.getJiraOauthToken().isCloud();
            // A cloud account without a stored webhook id reports false without calling Jira.
            if (isCloud && !PropertyValidator.isValid(almaccount.getWebhookId())) {
                responseJson.put("webhook", false);
            } else {
                try {
                    WebhookResponseVO webhookObj = webHookSyncService.checkJiraWebhookExist(id,almaccount, originURL);
                    if (PropertyValidator.isValid(webhookObj)) {
                        // Cloud accounts return the cloud part of the check result, other accounts
                        // the whole result object.
                        if (isCloud) {
                            responseJson.put("webhook", webhookObj.getWebhookCloudResponse());
                        } else {
                            responseJson.put("webhook", webhookObj);
                        }
                    } else {
                        responseJson.put("webhook", false);
                    }
                } catch (BradevanJiraException vJe) {
                    responseJson.put("webhook", false);
                }
            }
        }else{
            responseJson.put("webhook", false);
        }
        return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
    }

    /**
     * Hard delete without the link checks done by the delete endpoint with type "almaccount".
     */
    @RequestMapping("/remove/almaccount")
    public void removeAlmAccount(@RequestBody AlmAccount almaccount) {
        almAccountRepository.delete(almaccount);
    }

    @RequestMapping("/usersCount")
    public int getUsersCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        // Counts users matched as unarchived members of the current company; active, inactive and
        // guest users are all included.
        List<User> users = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, false);
        return users.size();
    }

    /**
     * Lists users for pickers: not archived, rowStatus 0, and either a member of the current
     * company or stamped with the session's tenant. Sorted by full name.
     */
    @RequestMapping("/all-users")
    @ResponseBody
    public ResponseEntity<Object> getAllUsers(HttpServletRequest request) {
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // String.valueOf turns a missing tenant into the text "null", which is then compared as a
        // plain string.
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        Query query = new Query();
        Sort sort = new Sort(Sort.Direction.ASC, "fullName");
        query.with(sort);
        query.addCriteria(Criteria.where("rowStatus").is(0));
        // Both conditions address the membership array; the ne(null) condition excludes users
        // whose userCompanies is null.
        Criteria userCompanyCriteria = new Criteria().andOperator(Criteria.where("userCompanies").ne(null),
                Criteria.where("userCompanies.company.id").is(loggedinCompanyId));
        Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
        query.addCriteria(Criteria.where("archive").is(false));
        // Membership and tenant are alternatives; the rowStatus and archive criteria added to the
        // query apply to both.
        Criteria criteria = new Criteria().orOperator(userCompanyCriteria, tenantCriteria);
        query.addCriteria(criteria);
        // The projection limits the returned fields; fields not included, the password among them,
        // stay null on the mapped User objects, while _id is returned by default.
        query.fields().include("userName");
        query.fields().include("fullName");
        query.fields().include("firstName");
        query.fields().include("lastName");
        query.fields().include("email");
        query.fields().include("backgroundColor");
        query.fields().include("isAdmin");
        query.fields().include("isJiraPluginUser");
        query.fields().include("createdOn");
        query.fields().include("updatedBy");
        query.fields().include("updatedOn");
        query.fields().include("rowStatus");
        query.fields().include("archive");
        query.fields().include("picturePath");
        query.fields().include("userType");
        List<User> users = mongoTemplate.find(query, User.class);
        responseJson.put("users",users);
        return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
    }

    /**
     * Same membership-or-tenant filter as all-users but without the archive criterion, and only
     * full names plus ids are returned.
     */
    @RequestMapping(value = "/all-users-wsjf")
    public @ResponseBody ResponseEntity<Object> getAllUsersForWsjfCriteria(HttpServletRequest request) {
        HashMap<String, Object> responseJson = new HashMap<>();
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        Query query = new Query();
        query.with(new Sort(Sort.Direction.ASC, "fullName"));
        query.addCriteria(Criteria.where("rowStatus").is(0));
        Criteria userCompanyCriteria = new Criteria().andOperator(
                Criteria.where("userCompanies").ne(null),
                Criteria.where("userCompanies.company.id").is(loggedinCompanyId));
        Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
        Criteria criteria = new Criteria().orOperator(userCompanyCriteria, tenantCriteria);
        query.addCriteria(criteria);
        query.fields().include("fullName");
        List<User> users = mongoTemplate.find(query, User.class);
        responseJson.put("users", users);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Seats left for full users: licensed count minus active non-guest members minus pending
     * invitations, clamped at 0.
     */
    @RequestMapping(value = "/availableUsersCount")
    public long getAvailableUsersCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company company = companyRepository.findById(cid);
        // a non-positive user count yields -1
        if(company.getUserCount() <= 0) return -1;
        // Users are loaded with their memberships and filtered in memory for the current company.
        List<User> users = userRepository.findByUserCompanies_Company_Id(company.getId());
        ArrayList<User> activeUsers = new ArrayList<>();
        if (PropertyValidator.isValid(users)) {
            for (User u : users) {
                for (UserCompany c : u.getUserCompanies()) {
                    if (c.getCompany().getId().equals(cid) && c.getIsActive() && !c.getIsGuest())
                        activeUsers.add(u);
                }
            }
        }
        // calculate active and invited users
        long invitaionCount = invitationRepository.findAll().size();
        // Example: 10 licensed seats, 6 active non-guest users and 3 invitations leave 1; 12 seats
        // in use would go negative and are clamped to 0.
        long available = company.getUserCount() - (activeUsers.size() + invitaionCount);
        if (available < 0) available = 0;
        return available;
    }

    /**
     * Seats left for guests: licensed guest count minus active guest members. Invitations are not
     * subtracted here.
     */
    @RequestMapping(value = "/availableGuestCount")
    public long getAvailableGuestCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company company = companyRepository.findById(cid);
        // a non-positive guest count yields -1
        if(company.getGuestUserCount() <= 0) return -1;
        List<User> users = userRepository.findByUserCompanies_Company_Id(company.getId());
        ArrayList<User> activeUsers = new ArrayList<>();
        if (PropertyValidator.isValid(users)) {
            for (User u : users) {
                for (UserCompany c : u.getUserCompanies()) {
                    if (c.getCompany().getId().equals(cid) && c.getIsActive() && c.getIsGuest())
                        activeUsers.add(u);
                }
            }
        }
        // Example: 5 guest seats and 2 active guests leave 3.
        long available = company.getGuestUserCount() - activeUsers.size();
        if (available < 0) available = 0;
        return available;
    }

    /**
     * Counts seats in use: active non-guest members of the current company plus every invitation
     * the repository returns.
     */
    @RequestMapping(value = "/existingUsersCount")
    public long getExistingUsersCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company company = companyRepository.findById(cid);
        long usersCount = 0l;
        List<User> users = userRepository.findByUserCompanies_Company_Id(company.getId());
        if (PropertyValidator.isValid(users)) {
            for (User user : users) {
                UserCompany userCompany = null;
                // Only the first membership for the current company is inspected per user.
                for(UserCompany uc : user.getUserCompanies()) {
                    if(uc.getCompany().getId().equals(cid)) {
                        userCompany = uc;
                        break;
                    }
                }
                if (PropertyValidator.isValid(userCompany) && userCompany.getIsActive() && !userCompany.getIsGuest())
                    usersCount++;
            }
        }
        // calculate active and invited users
        long invitaionCount = invitationRepository.findAll().size();
        return usersCount + invitaionCount;
    }

    /**
     * Loads everything the user administration page needs in one call, and repairs group links
     * that are out of step on the way.
     */
    @RequestMapping(value = "/users")
    public Object[] getUsers() {
        // Eight slots: 0 users, 1 groups, 2 non-module workspaces, 3 roles, 4 invitation count, 5
        // objective custom views without a release train, 6 active solution areas, 7
        // strategic-theme portfolios. Without a current company id only slot 4 is filled.
        Object[] objects = new Object[8];
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        if (PropertyValidator.isValid(cid)) {
            List<User> users = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, false);
            // Roles are fetched for all listed users in one query and distributed in memory below.
            List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByUserIn(users);
            List<Group> groups = getGroupsToLink();
            List<User> anomilatedGroupUsers = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                for (int j = 0; j < user.getUserCompanies().size(); j++) {
                    if(user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
                        user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
                        user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
                        user.setIsActive(user.getUserCompanies().get(j).getIsActive());
                        user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
                    }
                }
                boolean isAnomilatedGroupUser = false;
                // A group that lists the user while the user's own set lacks the group id is
                // repaired by adding the id to a new copy of the user's set. Example: group g
                // lists u and u holds {}, so u gets {g}. The user's group set must not be null for
                // the contains check.
                for(Group group : groups) {
                    if(group.getUsers() != null && group.getUsers().contains(user.getId())
                        && !user.getGroups().contains(group.getId())) {
                        Set<String> newGroups = new HashSet<>();
                        newGroups.addAll(user.getGroups());
                        newGroups.add(group.getId());
                        user.setGroups(newGroups);
                        isAnomilatedGroupUser = true;
                    }
                }
                // Repaired users are collected and saved together after the loop.
                if(isAnomilatedGroupUser) anomilatedGroupUsers.add(user);
                for (WorkSpaceAccessRole accessRole : accessRoles) {
                    User wuser = user;
                    if (!PropertyValidator.isValid(wuser.getAccessRoles()))
                        wuser.setAccessRoles(new ArrayList<WorkSpaceAccessRole>());

                    // A role belongs to the user when it names the user directly or names one of
                    // the user's groups, including any group just repaired.
                    if ((PropertyValidator.isValid(accessRole.getUser())
                            && wuser.getId().equals(accessRole.getUser().getId()))
                            || (PropertyValidator.isValid(accessRole.getGroup())
                            && wuser.getGroups().contains(accessRole.getGroup().getId())))
                        wuser.getAccessRoles().add(accessRole);
                }
            }
            if(PropertyValidator.isValid(anomilatedGroupUsers)) userRepository.save(anomilatedGroupUsers);

            List<WorkSpace> workSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
            List<Role> roles = roleRepository.findAll();
            List<ObjectiveCustomView> customViews = objectiveCustomViewRepository.findByReleaseTrainIdIsNullAndRowStatus(0);
            List<SolutionArea> solutionAreas = solutionAreaRepository.findByRowStatus(0);
            List<StrategicThemesPortfolio> portfolios = strategicThemesPortfolioRepository.findAll();

            objects[0] = users;
            objects[1] = groups;
            objects[2] = workSpaces;
            objects[3] = roles;
            objects[5] = customViews;
            objects[6] = solutionAreas;
            objects[7] = portfolios;
        }
        // calculate users invited
        long invitaionCount = invitationRepository.findAll().size();
        objects[4] = invitaionCount;
        return objects;
    }

    @RequestMapping(value = "/invite/getPending")
    public @ResponseBody ResponseEntity<Object> getPendingInvites () {
        // Returns every invitation the repository yields, with its stored JSON.
        List<Invitation> invitations = invitationRepository.findAll();
        return new ResponseEntity<Object>(invitations, HttpStatus.OK);
    }

    @RequestMapping(value = "/invite/delete/{id}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseEntity<Object> deleteInvite (@PathVariable("id") String id) {
        // Deletes by id and echoes the id back; the reply is 200 whether or not an invitation was
        // found.
        invitationRepository.deleteById(id);
        return new ResponseEntity<Object>(id, HttpStatus.OK);
    }

    /**
     * Sends the invitation mail again for an existing invitation; the invitation itself is not
     * changed.
     */
    @RequestMapping(value = "/invite/resend/{id}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> resendInvite (@PathVariable("id") String id) {
        Invitation invitation = invitationRepository.findById(id);
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
        // The recipient is read from the email field of the invitation's stored JSON.
        HashMap<String, Object> reqbody = g.fromJson(invitation.getInviteJson(), T.getType());
        String userEmail = (String) reqbody.get("email");
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User _user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company comp = companyRepository.findOne(cid);
        String baseUrl = getHttpScheme()+"://" + comp.getUrlPrefix() + "." + env
                .getProperty("server.domain");
        if(env.getProperty("isLocalDeployment").equals("true"))
            baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
        String url = baseUrl + "/welcome?token=" + invitation.getId();
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("invitedByEmail", _user.getEmail());
        data.put("invitedByUrl",url);
        sendMail(data, "You are invited to join Planhub", "userInviteTemplate", userEmail);
        return new ResponseEntity<Object>(id, HttpStatus.OK);
    }

    /**
     * Invites a comma-separated list of addresses and reports one JSON status per address. Codes:
     * 1 sent, 0 seat limit, -1 invalid address, -2 blacklisted domain, -3 archived member
     * restored, -4 already a member, -5 already invited, -6 company missing.
     */
    @RequestMapping(value = "/invite/user")
    public @ResponseBody ResponseEntity<Object> inviteUser(@RequestBody String requestStr) {
        HashMap<String, Object> responseJson = new HashMap<>();
        JSONArray jsonResponseArray = new JSONArray();
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
        try {
            HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
            String userStr = (String) reqbody.get("user");
            // notifyUser and groups arrive as strings; groups holds a JSON array of group ids,
            // parsed per address below.
            String notifyUserStr = (String) reqbody.get("notifyUser");
            String groups = (String) reqbody.get("groups");

            String commaSeparatedEmails = (String) reqbody.get("email");
            String[] emailList = null;
            if(PropertyValidator.isValid(commaSeparatedEmails)) {
                // The split keeps whitespace, so "a@x, b@y" yields "a@x" and " b@y".
                emailList = commaSeparatedEmails.split(",");
            }
            // Example: 2 seats left and 3 addresses reject the whole batch with a single status 0
            // entry that carries the full address string.
            long _availableUsers = getAvailableUsersCount();
            if(_availableUsers == 0 || emailList.length > _availableUsers) {
                JSONObject invitationStatus = new JSONObject(); // 0 - reached limit
                invitationStatus.put("status", 0);
                invitationStatus.put("message", "User limit exceeded");
                invitationStatus.put("email", commaSeparatedEmails);
                jsonResponseArray.put(invitationStatus);
                responseJson.put("invitationStatus", jsonResponseArray.toString());
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            }

            // Each address is handled on its own; a rejected address does not stop the rest, but
            // an exception ends the loop.
            if(PropertyValidator.isValid(commaSeparatedEmails)) {
                for(int index = 0; index < emailList.length; index++) {
                    String email = emailList[index];
                    JSONObject invitationStatus = new JSONObject();
                    User user = new User();
                    user.setEmail(email);

                    // email validation
                    if (!user.hasValidEmail()) {
                        // invalid email
                        invitationStatus.put("status", -1); // -1 - invalid email
                        invitationStatus.put("message", "Invalid email address");
                        invitationStatus.put("email", email);
                        jsonResponseArray.put(invitationStatus);
                    } else {
                        // get domain
                        String domain = user.getEmail().substring(user.getEmail().indexOf("@") + 1);

                        // if domain is blacklisted, stop
                        if (PropertyValidator.isValid(blackListUserDomainRepository.findByDomainIgnoreCase(domain))) {

                            // The domain is the text after the first "@", compared with the
                            // blacklist ignoring case.
                            invitationStatus.put("status", -2); // -2 - blacklisted domain
                            invitationStatus.put("message", "Your email domain is blacklisted");
                            invitationStatus.put("email", email);
                            jsonResponseArray.put(invitationStatus);
                        } else {
                            // groups the invited user is added to
                            TypeToken<Set<String>> T2 = new TypeToken<Set<String>>(){};
                            // The same group set from the request is attached to every invited
                            // address.
                            Set<String> grouplist = g.fromJson(groups, T2.getType());
                            user.setGroups(grouplist);

                            // inviting user and existing accounts with this email
                            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                            User _user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
                            List<String> emails = new ArrayList<>();
                            emails.add(user.getEmail());
                            // Existing accounts with the same address decide whether this is a new
                            // member, a returning archived member or a duplicate.
                            List<User> alreadyEmail = userRepository.findByEmailIn(emails);
                            String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
                            Boolean alreadyInCompany = false;
                            if (PropertyValidator.isValid(alreadyEmail)) {
                                /*
                                    already existing users, others should not be invited again
                                 */
                                for (User existingUser : alreadyEmail) {
                                    List<UserCompany> userCompanies = existingUser.getUserCompanies();
                                    if (PropertyValidator.isValid(userCompanies)) {
                                        for (int i = 0; i < userCompanies.size(); i++) {
                                            if (userCompanies.get(i).getCompany().getId().equals(cid)) {
                                                // An archived membership in the current company is
                                                // removed and the user saved; alreadyInCompany stays
                                                // false, so the address continues to the invitation
                                                // check.
                                                if (userCompanies.get(i).getIsArchive()) {
                                                    // invite user and remove from archives
                                                    userCompanies.remove(i);
                                                    existingUser.setUserCompanies(userCompanies);
                                                    userRepository.save(existingUser);
                                                    invitationStatus.put("status", -3); // -3 - removed user invited again
                                                    invitationStatus.put("message", "Removed user invited again");
                                                    invitationStatus.put("email", email);
                                                    jsonResponseArray.put(invitationStatus);
                                                    break;
                                                } else {
                                                    // An active membership marks the address as a
                                                    // duplicate; no invitation is created for it.
                                                    alreadyInCompany = true;
                                                    invitationStatus.put("status", -4); // -4 - user already exists
                                                    invitationStatus.put("message", "User with this email already exists");
                                                    invitationStatus.put("email", email);
                                                    jsonResponseArray.put(invitationStatus);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            /*
                                check if already invited - if user already invited, don't invite again,
                                otherwise send invitation link to invited email
                            */
                            if (!alreadyInCompany) {
                                // Pending invitations are found by substring search in their
                                // stored JSON. Gson quotes the address the same way as when the
                                // invitation JSON is written below, so an address a@x is searched
                                // as "email":"a@x" and matches.
                                Invitation alreadyInvited = invitationRepository.findOneByInviteJsonContains("\"email\":" + g.toJson(email));
                                if (alreadyInvited != null) {
                                    invitationStatus.put("status", -5); // -5 - user already invited
                                    invitationStatus.put("message", "User with this email already invited");
                                    invitationStatus.put("email", email);
                                    jsonResponseArray.put(invitationStatus);
                                } else {
                                    // The success entry is recorded before the company lookup; if
                                    // the company is missing, a -6 entry is added for the same
                                    // address as well.
                                    invitationStatus.put("status", 1); // success - successfully sent email
                                    invitationStatus.put("message", "Invitation sent successfully");
                                    invitationStatus.put("email", email);

                                    jsonResponseArray.put(invitationStatus);

                                    Company comp = companyRepository.findOne(cid);
                                    String usrEmail = _user.getEmail();
                                    Date currDate = new Date();
                                    // The invitation JSON stores company, address, groups, the
                                    // request's accessRoles value, the notify flag and the time in
                                    // epoch milliseconds; the welcome flow reads it back.
                                    HashMap<String, Object> inviteObj = new HashMap<>();
                                    inviteObj.put("companyId", cid);
                                    inviteObj.put("email", user.getEmail());
                                    inviteObj.put("groups", user.getGroups());
                                    inviteObj.put("accessRoles", reqbody.get("accessRoles"));
                                    inviteObj.put("notifyUser", Boolean.parseBoolean(notifyUserStr));
                                    inviteObj.put("invitationTime", currDate.getTime());

                                    // For an address that already has an account elsewhere, that
                                    // account's user name and full name are stored with the
                                    // invitation.
                                    if (PropertyValidator.isValid(alreadyEmail)) {
                                        inviteObj.put("userName", alreadyEmail.get(0).getUserName());
                                        inviteObj.put("fullName", alreadyEmail.get(0).getFullName());
                                    }

                                    if (PropertyValidator.isValid(comp)) {
                                        Invitation invitation = new Invitation();
                                        invitation.setInviteJson(g.toJson(inviteObj));
                                        // Saved before the mail so the generated invitation id can
                                        // serve as the token in the welcome link.
                                        invitation = invitationRepository.save(invitation);

                                        String baseUrl = getHttpScheme()+"://" + comp.getUrlPrefix() + "." + env
                                                .getProperty("server.domain");
                                        if(env.getProperty("isLocalDeployment").equals("true"))
                                            baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
                                        String url = baseUrl + "/welcome?token=" + invitation.getId();
                                        HashMap<String, Object> data = new HashMap<String, Object>();
                                        data.put("invitedByEmail", usrEmail);
                                        data.put("invitedByUrl", url);
                                        sendMail(data, "You are invited to join Planhub", "userInviteTemplate", user.getEmail());
                                    } else {
                                        invitationStatus.put("status", -6); // -6 - Company not found
                                        invitationStatus.put("message", "Company not found!");
                                        invitationStatus.put("email", email);
                                        jsonResponseArray.put(invitationStatus);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the loop; the statuses collected so far are still returned.
            LOGGER.error("FAILED(inviteUser): " + StringUtils.getTraceString(e));
        }
        // The statuses are sent as a JSON string inside the response map, so the client parses it
        // a second time.
        responseJson.put("invitationStatus", jsonResponseArray.toString());
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

	/**
	 * Creates a user in the current company or updates one, keeping group links, access roles,
	 * passwords and the session copy in step. Special replies use status 200 with a message map,
	 * apart from a blacklisted domain, which gives 405.
	 */
	@RequestMapping("/save/user")
	@ResponseBody
	public ResponseEntity<Object> saveUser(@RequestBody User user, HttpServletRequest request) {
		boolean isPasswordsame = false;
		boolean isPasswordLarge = false;
		// The skipcheck request parameter set to true skips the address check; LDAP users also
		// pass without a valid address. Code -200 marks an invalid address.
		if (!Boolean.parseBoolean(request.getParameter("skipcheck"))) {
			if (user.hasValidEmail() == false) {
				if (user.isLdap() == false) {
					HashMap<String, Object> responseJson = new HashMap<>();
					responseJson.put("msg", "Please provide a valid email address");
					responseJson.put("email", user.getEmail());
					responseJson.put("code", -200);
					return new ResponseEntity<>(responseJson, HttpStatus.OK);
				}
			}
		}
		// The domain is taken from the address on every request, so an address is required even
		// when the check above was skipped.
		String domain = user.getEmail().substring(user.getEmail().indexOf("@") + 1);

		if (PropertyValidator.isValid(blackListUserDomainRepository.findByDomainIgnoreCase(domain))) {
			HashMap<String, Object> responseJson = new HashMap<>();
			responseJson.put("msg", "Your email domain is blacklisted");
			return new ResponseEntity<>(responseJson, HttpStatus.METHOD_NOT_ALLOWED);

		}

		// Seat limits apply only to guest conversions: a guest checks guest seats, a full user
		// checks user seats. Only an exact 0 blocks; a -1 from the count methods passes.
		if (user.getIsGuestUserConversion()) {
			long _availableUsers;
			String userType = "User";
			if (user.getIsGuest()) {
				_availableUsers = getAvailableGuestCount();
				userType = "Guest User";
			} else {
				_availableUsers = getAvailableUsersCount();
			}
			if (_availableUsers == 0) {
				HashMap<String, Object> responseJson = new HashMap<>();
				responseJson.put("msg", userType + " limit exceeded");
				return new ResponseEntity<>(responseJson, HttpStatus.OK);
			}
		}

		User userr = null;
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User _user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		// No id: create path. An account whose user name equals the address may already exist and
		// is then reused.
		if (!PropertyValidator.isValid(user.getId())) {
			// Stays "app" when the user is already in the company, since the real prefix is read
			// only when a membership is added below.
			String companyPrefix = "app";

			List<String> emails = new ArrayList<>();
			emails.add(user.getEmail());
			List<String> unames = new ArrayList<>();
			unames.add(user.getUserName());
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			List<User> duplicateEmail = null;
			Boolean alreadyInCompany = false;
			for (String email : emails) {
				// The account is found by a user name equal to the new address, ignoring case,
				// because user names are set to the address in this flow.
				User duplicateUser =userRepository.findByUserNameIgnoreCase(email);
				if (PropertyValidator.isValid(duplicateUser)) {
					duplicateEmail = new ArrayList<>();
					duplicateEmail.add(duplicateUser);
					break;
				}
			}
			boolean addExistingUser = false;
			if (PropertyValidator.isValid(duplicateEmail)) {
				user = duplicateEmail.get(0);
				List<UserCompany> userCompanies = duplicateEmail.get(0).getUserCompanies();
				for (int i = 0; i < userCompanies.size(); i++) {
					if (userCompanies.get(i).getCompany().getId().equals(cid) == true) {
						alreadyInCompany = true;
						if (userCompanies.get(i).getIsArchive() == false) {
							// An active member is returned as is, with its id replaced by the
							// marker "duplicateEmail" so the client knows the address is taken;
							// nothing is saved.
							duplicateEmail.get(0).setId("duplicateEmail");
							return new ResponseEntity<>(duplicateEmail.get(0), HttpStatus.OK);
						} else {
							// An archived member is unarchived and continues through the create
							// path with its existing memberships.
							userCompanies.get(i).setIsArchive(false);
							user.setUserCompanies(userCompanies);
							break;
						}
					}
				}
			}
			// The user name is set to the address for every created or reused account.
			user.setUserName(user.getEmail());
			List<UserCompany> userCompanies = new ArrayList<>();
			if (alreadyInCompany == false) {
				// A user from another company keeps its memberships and gains one for the current
				// company; addExistingUser keeps its password untouched below.
				if (PropertyValidator.isValid(duplicateEmail)) {
					userCompanies = duplicateEmail.get(0).getUserCompanies();
					addExistingUser = true;
				}
				// The new membership is active, not owner, not admin, not archived, and takes the
				// guest flag from the request.
				UserCompany userCompany = new UserCompany();
				Company comp = companyRepository.findById(cid);
				companyPrefix = comp.getUrlPrefix();
				userCompany.setCompany(comp);
				userCompany.setIsActive(true);
				userCompany.setIsOwner(false);
				userCompany.setIsAdmin(false);
				userCompany.setIsArchive(false);
				userCompany.setIsGuest(user.getIsGuest());
				userCompanies.add(userCompany);
				user.setUserCompanies(userCompanies);
				user.setIsActive(true);
			}
			if (!PropertyValidator.isValid(user.getFullName())) {
				user.setFullName(user.getEmail());
			}

			if (!PropertyValidator.isValid(user.getUserName())) {
				user.setUserName(user.getEmail());
			}

			// Without a password the account gets the bcrypt hash of a random UUID, whose plain
			// value is not kept. A sent password is hashed only for brand-new accounts.
			if (!PropertyValidator.isValid(user.getPassword())) {
				user.setPassword(EncDecUtility.bCryptPasswordEncoder(UUID.randomUUID().toString()));
			} else {
				if (addExistingUser == false) {
					user.setPassword(EncDecUtility.bCryptPasswordEncoder(user.getPassword()));
				}
			}

			userr = userRepository.save(user);
			// Access roles from the request are bound to the saved user's id and saved.
			if (PropertyValidator.isValid(user.getAccessRoles())) {
				for (WorkSpaceAccessRole accessRole : user.getAccessRoles()) {
					accessRole.setUser(new User(userr.getId()));
				}
				workSpaceAccessRoleRepository.save(user.getAccessRoles());
			}

			// savedGroups stays empty on this path, so every incoming group is treated as new and
			// gains this user's id.
			Set<String> savedGroups = null;
			Set<String> inComingGroups = user.getGroups();
			if (!PropertyValidator.isValid(savedGroups)) {
				savedGroups = new HashSet<>();
			}
			if (!PropertyValidator.isValid(inComingGroups)) {
				inComingGroups = new HashSet<>();
			}

			Set<String> newGroupIds = (Set<String>) Sets.difference(inComingGroups, savedGroups);
			List<Group> savedNewGroups = groupRepository.findByIdIn(newGroupIds);
			if (PropertyValidator.isValid(savedNewGroups)) {
				for (Group group : savedNewGroups) {
					if (!PropertyValidator.isValid(group.getUsers())) {
						group.setUsers(new HashSet<>());
					}
					group.getUsers().add(user.getId());
				}
				groupRepository.save(savedNewGroups);
			}
			String usrEmail = _user.getEmail();
			HashMap<String, Object> data = new HashMap<>();
			data.put("invitedByEmail", usrEmail);
			// The mail links to the company's login page; local deployments use the company's
			// stored URL.
			String baseUrl = getHttpScheme() + "://" + companyPrefix + "." + env.getProperty("server.domain");
			if (env.getProperty("isLocalDeployment").equals("true")) {
				baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
			}
			data.put("invitedByUrl", baseUrl + "/login");
			data.put("param1", user.getUserName());
			// Reused accounts are told to use their existing password; new accounts get a
			// forgot-password link carrying the address encrypted with encryptSimple.
			if (addExistingUser == true) {
				data.put("param2", "");
				data.put("param3", "\"please use your existing password.\"");

			} else {
				try {
					data.put("param2", UserContextUtil.getUserContext().getCurrentCompany().getUrl() + "/forgotpassword?t=" + EncDecUtility.encryptSimple(user.getEmail()));
					data.put("param3", "\"Create password.\"");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The mail goes to the user name, which equals the address here.
			sendMail(data, "You have been added to Kendis", "userImportTemplate", user.getUserName());
		} else {
			// Update path: the stored user is the base, and only the fields copied below come from
			// the request.
			User savedUser = userRepository.findOne(user.getId());
			Set<String> savedGroups = savedUser.getGroups();
			Set<String> inComingGroups = user.getGroups();

			if (!PropertyValidator.isValid(savedGroups)) {
				savedGroups = new HashSet<>();
			}
			if (!PropertyValidator.isValid(inComingGroups)) {
				inComingGroups = new HashSet<>();
			}

			// Group links are diffed both ways. Example: stored {g1,g2} and incoming {g2,g3}
			// remove the user from g1 and add the user to g3.
			Set<String> deletedGroupIds = Sets.difference(savedGroups, inComingGroups);
			List<Group> savedDeletedGroups = groupRepository.findByIdIn(deletedGroupIds);
			if (PropertyValidator.isValid(savedDeletedGroups)) {
				for (Group group: savedDeletedGroups) {
					group.getUsers().remove(user.getId());
				}
				groupRepository.save(savedDeletedGroups);
			}

			Set<String> newGroupIds = Sets.difference(inComingGroups, savedGroups);
			List<Group> savedNewGroups = groupRepository.findByIdIn(newGroupIds);
			if (PropertyValidator.isValid(savedNewGroups)) {
				for (Group group: savedNewGroups) {
					if (!PropertyValidator.isValid(group.getUsers())) {
						group.setUsers(new HashSet<>());
					}
					group.getUsers().add(user.getId());
				}
				groupRepository.save(savedNewGroups);
			}

			// update local model from db model
			if (PropertyValidator.isValid(savedUser.getUserCompanies())) {
				// When the stored user has memberships, they replace the request's; the request
				// then only sets guest and admin on the current company's membership, with admin
				// taken from isSuperAdmin.
				user.setUserCompanies(savedUser.getUserCompanies());
				String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
				if (PropertyValidator.isValid(user.getUserCompanies())) {
					for (int i = 0; i < user.getUserCompanies().size(); i++) {
						if (cid.equals(user.getUserCompanies().get(i).getCompany().getId()) == true) {
							user.getUserCompanies().get(i).setIsGuest(user.getIsGuest());
							user.getUserCompanies().get(i).setIsAdmin(user.getIsSuperAdmin());
							break;
						}
					}
				}
			}

			// Check if user is part of multiple companies that are not archived
			boolean isMultiCompanyUser = false;
			int activeCompanyCount = 0;
			if (PropertyValidator.isValid(savedUser.getUserCompanies())) {
				for (UserCompany uc : savedUser.getUserCompanies()) {
					// A membership counts as active unless its archive flag is TRUE, so a null
					// flag counts as active.
					if (!Boolean.TRUE.equals(uc.getIsArchive())) {
						activeCompanyCount++;
					}
				}
			}
			// Example: two unarchived memberships make the user multi-company, and a password sent
			// from this company is then not applied.
			isMultiCompanyUser = (activeCompanyCount > 1);

			if (PropertyValidator.isValid(user.getPassword()) && !isMultiCompanyUser) {
				// Single-company password change. A password of 46 characters or more is rejected
				// as too large; one equal to the stored address, ignoring case, is rejected as the
				// same; otherwise it is hashed with bcrypt. Rejections return the two flags
				// without saving anything.
				if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().length() < 46 && !user.getPassword().equalsIgnoreCase(savedUser.getEmail())) {
					user.setPassword(EncDecUtility.bCryptPasswordEncoder(user.getPassword()));
				} else if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().length() >= 46) {
					isPasswordLarge = true;
				} else if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().equalsIgnoreCase(savedUser.getEmail())) {
					isPasswordsame = true;
				}
				if (isPasswordLarge || isPasswordsame) {
					HashMap<String, Object> responseJson = new HashMap<>();
					responseJson.put("isPasswordsame", isPasswordsame);
					responseJson.put("isPasswordLarge", isPasswordLarge);
					return new ResponseEntity<>(responseJson, HttpStatus.OK);
				}

			} else {
				// If user is multi-company and password is being set, set isMultiCompanyUser → true
				if (isMultiCompanyUser && PropertyValidator.isValid(user.getPassword())) {
					// Multi-company users keep the stored hash; when they sent a password,
					// isMultiCompanyUser is set so the reply reports it.
					user.setIsMultiCompanyUser(true);
				}
				user.setPassword(savedUser.getPassword());
			}

			if (!PropertyValidator.isValid(user.getFullName())) {
				user.setFullName(user.getEmail());
			} else {
				user.setFullName(user.getFullName());
			}

			user.setUserName(user.getEmail());
			Map<String, Object> vars = new HashMap();

			// Changes are copied onto the stored document, so fields not listed here keep their
			// stored values.
			savedUser.setFirstName(user.getFirstName());
			savedUser.setLastName(user.getLastName());
			savedUser.setFullName(user.getFullName());
			savedUser.setEmail(user.getEmail());
			savedUser.setPassword(user.getPassword());
			savedUser.setIsSuperAdmin(user.getIsSuperAdmin());
			savedUser.setIsGuest(user.getIsGuest());
			vars.put("createdDate", new Date());
			vars.put("email", savedUser.getEmail());
			savedUser.setforcedMFA(user.getforcedMFA());
			// Unlocking an account also resets its trespass counter to 0.
			if (savedUser.isLocked() && !user.isLocked()) {
				savedUser.setTressPassCount(0);
			}
			savedUser.setLocked(user.isLocked());
			savedUser.setAllowCredentialLogin(user.isAllowCredentialLogin());
			savedUser.setGroups(user.getGroups());
			savedUser.setAccessRoles(user.getAccessRoles());
			userr = userRepository.save(savedUser);
			// Roles are read before any deletion, so the guest and conversion branch can diff
			// against them.
			List<WorkSpaceAccessRole> existingAccessRoles = workSpaceAccessRoleRepository.findByUser(user);
			Set<WorkSpaceAccessRole> updatedAccessRoles = new HashSet<>(existingAccessRoles);
			//getting objectives module workspace
			WorkSpace objectiveWorkspace = workSpaceRepository.findByIsModuleIsTrueAndModuleType("Objectives");

			// Full users outside a conversion: every stored role is deleted and the request's
			// roles are saved. Roles with a custom view but no workspace are given the objectives
			// module workspace.
			if (user.getIsGuest() == false && user.getIsGuestUserConversion() == false) {
				workSpaceAccessRoleRepository.deleteByUser(user);
				if (PropertyValidator.isValid(user.getAccessRoles())) {
					for (WorkSpaceAccessRole accessRole : user.getAccessRoles()) {
						accessRole.setUser(new User(userr.getId()));
						if (PropertyValidator.isValid(accessRole.getCustomView()) && !PropertyValidator.isValid(accessRole.getWorkSpace())) {
							accessRole.setWorkSpace(objectiveWorkspace);
						}
					}
					workSpaceAccessRoleRepository.save(user.getAccessRoles());
				}
			} else {
				// Guests and conversions: roles are diffed instead. New roles are added, stored
				// roles missing from the request are deleted, and the rest are kept; this depends
				// on WorkSpaceAccessRole equality. With no roles in the request nothing changes.
				List<WorkSpaceAccessRole> newAccessRoles = user.getAccessRoles();
				List<WorkSpaceAccessRole> removedAccessRoles = new LinkedList<>();
				if (PropertyValidator.isValid(newAccessRoles)) {
					for (WorkSpaceAccessRole newRole : newAccessRoles) {
						if (!existingAccessRoles.contains(newRole)) {
							newRole.setUser(new User(user.getId()));
							if (PropertyValidator.isValid(newRole.getCustomView()) && !PropertyValidator.isValid(newRole.getWorkSpace())) {
								newRole.setWorkSpace(objectiveWorkspace);
							}
							updatedAccessRoles.add(newRole);
						}
					}
					existingAccessRoles.forEach(role -> {
						if (!newAccessRoles.contains(role)) {
							updatedAccessRoles.remove(role);
							removedAccessRoles.add(role);
						}
					});
					if (PropertyValidator.isValid(removedAccessRoles)) {
						workSpaceAccessRoleRepository.delete(removedAccessRoles);
					}
					// Kept roles are saved again together with the added ones.
					workSpaceAccessRoleRepository.save(updatedAccessRoles);
				}
			}
			// Editing oneself refreshes the session's user, so later requests see the new data.
			if (_user.getId().equals(userr.getId())) {
				secureUser.getUserContextDTO().getContextMap().put("user", userr);
			}
		}
		// The conversion flag and the multi-company flag from above are copied onto the returned
		// user.
		if (PropertyValidator.isValid(userr)) {
			userr.setGuestUserConversion(user.getIsGuestUserConversion());
			// Propagate multi-company flag to the response
			if (user.getIsMultiCompanyUser()) {
				userr.setIsMultiCompanyUser(true);
			}
		}
		return new ResponseEntity<>(userr, HttpStatus.OK);
	}

	@RequestMapping("/{archive}workflows")
	@ResponseBody
	public ResponseEntity<Object> getWorkFlows(@PathVariable("archive") String archive) {
		List<WorkFlow> workFlows = new ArrayList<>();
		// The path prefix selects the list: "archived-workflows" returns archived workflows; any
		// other prefix returns workflows without a TFS project id, archived or not.
		if ("archived-".equals(archive)) {
			workFlows = workFlowRepository.findAllByTfsProjectIdIsNullAndArchiveTrue();
		} else {
			workFlows = workFlowRepository.findAllByTfsProjectIdIsNull();

		}
		HashMap<String, Object> response = new HashMap<>();
		response.put("workFlows", workFlows);
		// The default severity list is added for the workflow editor.
		response.put("deaultSeverities", KendisUtils.getDeaultSeverities());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping("/workflow/default/{wid}")
	public List<WorkFlow> markDefaultWorkFlow(@PathVariable("wid") String wid) {
		// Marks one workflow as default through the custom repository, then returns the refreshed
		// list.
		customRepository.markDefaultWorkFlow(wid);

		return workFlowRepository.findAllByTfsProjectIdIsNull();
	}

	/**
	 * Saves a workflow with its statuses or severities and records their display order as
	 * comma-separated id lists.
	 */
	@RequestMapping("/save/workflow")
	public WorkFlow saveWorkFlow(@RequestBody WorkFlow workFlow) {
		SecureUser cxt = UserContextUtil.getUserContext();
		// A new workflow gets its id before saving, so statuses and severities can reference it;
		// creation and update audit fields get the same time and user.
		if (workFlow.getId() == null) {
			workFlow.setId(ObjectId.get().toString());
			workFlow.setCreatedOn(new Date());
			workFlow.setUpdatedOn(workFlow.getCreatedOn());
			workFlow.setCreatedBy(cxt.getLoggedInUser().getUserName());
			workFlow.setUpdatedBy(workFlow.getCreatedBy());
		} else {
			// An update keeps the stored default flag; the client cannot change it through this
			// endpoint.
			WorkFlow wf = workFlowRepository.findOne(workFlow.getId());
			workFlow.setDefault(wf.isDefault());
		}

		List<String> sequence = new ArrayList<>();
		if (PropertyValidator.isValid(workFlow.getStatuses())) {
			List<String> removed = new ArrayList<>();
			List<Object> oldStatuses = new ArrayList<>();

			List<Status> statuses = new ArrayList<>();
			for (Status status : workFlow.getStatuses()) {
				// Statuses flagged deleted are not saved; their ids are collected, as ObjectId
				// when the text is a valid ObjectId and as raw text otherwise, and marked deleted
				// for the tenant.
				if (Boolean.TRUE.equals(status.getIsDeleted())) {
					oldStatuses.add(ObjectId.isValid(status.getId()) ? new ObjectId(status.getId()) : status.getId());
					removed.add(status.getId());
					continue;
				}
				status.setWorkFlow(new WorkFlow(workFlow.getId()));
				statuses.add(status);
				sequence.add(status.getId());
			}
			statuses = statusRepository.save(statuses);
			workFlow.setStatuses(statuses);
			// Deleted ids follow the active ones. Example: statuses A, B (deleted) and C give the
			// sequence "A,C,B".
			sequence.addAll(removed);
			workFlow.setStatusSequence(String.join(",", sequence));
			if (PropertyValidator.isValid(oldStatuses)) {
				customRepository.markStatusAsDelete(oldStatuses, workFlow.getWorkflowType(), cxt.getCurrentCompany().getTenant());
			}
		}

		// Severity ids are appended to the same list, which is then joined into the severity
		// sequence.
		if (PropertyValidator.isValid(workFlow.getSeverities())) {
			List<Severity> severities = workFlow.getSeverities();
			for (Severity svr : severities) {
				svr.setWorkFlow(new WorkFlow(workFlow.getId()));
				sequence.add(svr.getId());
			}
			severities = severityRepository.save(severities);
			workFlow.setSeverities(severities);
			workFlow.setSeveritySequence(String.join(",", sequence));
		}
		// The workflow itself is saved last, after its statuses and severities exist.
		workFlow = workFlowRepository.save(workFlow);

		return workFlow;
	}

	/**
	 * Loads a workflow with its severities for the Severity type and its statuses otherwise, then
	 * runs the link check for its side effects: the linked flag and sorting by the stored
	 * sequences. The check's message is not returned.
	 */
	@RequestMapping(value = "/workflow/{id}")
	public WorkFlow getWorkFlow(@PathVariable("id") String wid) {
		WorkFlow workFlow = workFlowRepository.findOne(wid);
		if (WorkFlowType.Severity.name().equals(workFlow.getWorkflowType())) {
			workFlow.setSeverities(severityRepository.findByWorkFlow(workFlow));
		} else {
			workFlow.setStatuses(statusRepository.findByWorkFlow(workFlow));
		}
		isWorkFlowLinked(workFlow);
		return workFlow;
	}

	/**
	 * Returns why a workflow cannot be archived, or null when it can. The workflow type must be
	 * set. The lookup follows the type, compared in lower case: dependency sessions, risk
	 * registers, scrum-of-scrums records, or item sessions for other types; objective-like types
	 * get a fixed message.
	 */
	private String isWorkFlowLinked(WorkFlow wf) {
		String error = null;
		Long riskCount = null;
		List<Session> itemSessions = null;
		List<Session> subItemSessions = null;
		List<Session> dependencySessions = null;
		ScrumOfScrums sos = null;
		String type = wf.getWorkflowType().toLowerCase();
		if (WorkFlowType.Dependency.name().toLowerCase().equals(type)) {
			dependencySessions = sessionRepository.findByDependencyWorkFlow(wf);
		} else if (WorkFlowType.Risk.name().toLowerCase().equals(type)) {
			riskCount = riskRegisterRepository.countByWorkflowId(wf.getId());
		} else if (WorkFlowType.Impediment.name().toLowerCase().equals(type)) {
			sos = scrumOfScrumsRepository.findOneByImpedimentWorkFlowId(wf.getId());
		} else if (WorkFlowType.ActionPoint.name().toLowerCase().equals(type)) {
			sos = scrumOfScrumsRepository.findOneByActionPointWorkFlowId(wf.getId());
		} else if (WorkFlowType.Severity.name().toLowerCase().equals(type)) {
			sos = scrumOfScrumsRepository.findOneBySeverityWorkFlowId(wf.getId());
		} else if(WorkFlowType.Objective.name().toLowerCase().equals(type) || 
				  WorkFlowType.KR.name().toLowerCase().equals(type) ||
		          WorkFlowType.Milestone.name().toLowerCase().equals(type)  ||
		          WorkFlowType.Phases.name().toLowerCase().equals(type)  || 
		          WorkFlowType.StrategicThemes.name().toLowerCase().equals(type)) {
			error = "This workflow cannot be archived";
		}else {
			itemSessions = sessionRepository.findByItemWorkFlow(wf);
			subItemSessions = sessionRepository.findBySubItemWorkFlow(wf);
		}
		// Item and sub-item sessions take precedence. Without them, the dependency, risk and
		// scrum-of-scrums results are checked in that order, and a message set for objective-like
		// types stays as it is.
		if (!PropertyValidator.isValid(itemSessions) && !PropertyValidator.isValid(subItemSessions)) {
			if (PropertyValidator.isValid(dependencySessions)) {
				error = "This dependency workflow is linked with one or more program board(s)";
			} else if (PropertyValidator.isValid(riskCount) && riskCount > 0) {
				error = "This risk workflow is linked with one or more risk register(s)";
			} else if (PropertyValidator.isValid(sos)) {
				error = "This workflow is linked with one or more sos";
			}
		} else {
			error = "This general workflow is linked with one or more program boards. In order to delete this workflow you must delete those program boards, this workflow is associated with";
		}

		// A message means linked; the flag lets the client disable archiving.
		if (PropertyValidator.isValid(error)) {
			wf.setLinked(true);
		}
		// Statuses and severities are reordered by the stored id sequences.
		if (PropertyValidator.isValid(wf.getStatusSequence())) {
			wf.setStatuses(KendisUtils.sortStatuses(wf.getStatuses(), wf.getStatusSequence()));
		}
		if (PropertyValidator.isValid(wf.getSeveritySequence())) {
			wf.setSeverities(KendisUtils.sortSeverities(wf.getSeverities(), wf.getSeveritySequence()));
		}
		return error;
	}

	/**
	 * Returns one user for editing, without its password and with the current company's admin and
	 * guest flags, the multi-company flag and access roles.
	 */
	@RequestMapping(value = "/user/{id}")
	public User getUser(@PathVariable("id") String uid) {
		User user = userRepository.findOne(uid);
		// The password is cleared on the loaded object only; nothing is saved.
		user.setPassword(null);
		String cid=UserContextUtil.getUserContext().getCurrentCompanyId();
		int activeCompanyCount=0;
		if(PropertyValidator.isValid(user.getUserCompanies())) {
			for(int j=0;j<user.getUserCompanies().size();j++) {
				if(user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
					user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
					user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());		
				}
				if(!Boolean.TRUE.equals(user.getUserCompanies().get(j).getIsArchive())) {
					activeCompanyCount++;
				}
			}
		}
		// Example: one active and one archived membership count 1, so isMultiCompanyUser is false.
		user.setIsMultiCompanyUser(activeCompanyCount>1);
		List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByUser(user);
		user.setAccessRoles(accessRoles);
		return user;
	}

	/**
	 * Handles delete-like actions chosen by type: remove, activate, deactivate and unlock users;
	 * check whether statuses and severities may be deleted; archive groups, roles, teams, issue
	 * types, buckets, workflows and workspaces; delete ALM accounts. The reply carries id and
	 * type, plus isDeleted and message for known types; an exception gives an empty 500.
	 */
	@RequestMapping(value = "/delete/{type}/{id}")
	public ResponseEntity<Object> delete(@PathVariable("type")String type,@PathVariable("id")String id) {
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			String cid=UserContextUtil.getUserContext().getCurrentCompanyId();
			if (type.equals("user") || type.equals("guest")) {
				// Removal needs more than one unarchived user in the company, so the last user
				// cannot be removed.
				if(customRepository.findUnarchviedUsersByCompany(cid).size() > 1) {
					User delUser = userRepository.findById(id);
					// The user's AI tokens are released before the membership is removed.
					aiTokensService.deAllocateTokens(id);
					List<UserCompany> userCompanies=delUser.getUserCompanies();
					if(PropertyValidator.isValid(userCompanies)) {
						for(int i=0;i<userCompanies.size();i++) {
							if(userCompanies.get(i).getCompany().getId().equals(cid)) {
								userCompanies.remove(i);
								break;
							}
						}
						delUser.setUserCompanies(userCompanies);
						// With no memberships left, or on local deployments, the account is
						// archived and "-" plus its id is appended to address and user name, so
						// "name" becomes "name-<id>" and lookups by the old values no longer find
						// it.
						if(userCompanies.size()==0 || env.getProperty("isLocalDeployment").equals("true")) {
							delUser.setEmail(delUser.getEmail()+"-"+delUser.getId());
							delUser.setUserCompanies(null);
							delUser.setUserName(delUser.getUserName()+"-"+delUser.getId());
							delUser.setArchive(true);
						}
					}
					userRepository.save(delUser);					
					// Access roles and group memberships are dropped in every removal case.
					workSpaceAccessRoleRepository.deleteByUser(delUser);
					customRepository.removeUserFromGroups(id);
					data.put("isDeleted", true);
					data.put("message", "User deleted");
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one user.");
				}
			}else if(type.equals("userActivate") || type.equals("userDeactivate")){
				if(type.equals("userDeactivate")) {
					// Deactivation needs more than one active user; activation has no such limit.
					if(customRepository.findActiveUsersByCompany(cid).size() > 1) {
						aiTokensService.deAllocateTokens(id);
						User user = userRepository.findById(id);
						if(PropertyValidator.isValid(user.getUserCompanies())) {
							for(int i=0;i<user.getUserCompanies().size();i++) {
								if(cid.equals(user.getUserCompanies().get(i).getCompany().getId())) {
									user.getUserCompanies().get(i).setIsActive(false);
									break;
								}	
							}
						}
						userRepository.save(user);
						data.put("message", "User Deactivated");
						data.put("isDeleted", true);
					}else {
						data.put("message", "There should be atleast one active user.");
						data.put("isDeleted", false);
					}
				}else {
					User user = userRepository.findById(id);
					if(PropertyValidator.isValid(user.getUserCompanies())) {
						for(int i=0;i<user.getUserCompanies().size();i++) {
							if(cid.equals(user.getUserCompanies().get(i).getCompany().getId())) {
								user.getUserCompanies().get(i).setIsActive(true);
								break;
							}	
						}
					}
					userRepository.save(user);
					data.put("message", "User Activated");
					data.put("isDeleted", true);
				}
			}else if (type.equals("userUnlock")) {
				User user = userRepository.findById(id);
				// Only the lock flag is cleared; unlike saveUser, the trespass counter is left as
				// stored.
				user.setLocked(false);
				userRepository.save(user);
				data.put("message", "User has been unlocked");
				data.put("isDeleted", true);
			} else if (type.equals("status")) {
				// Nothing is removed for statuses; the reply only tells the client whether items
				// still use the status.
				boolean exists = itemRepository.existsByStatus(new Status(id));
				if (exists) {
					data.put("isDeleted", false);
					data.put("message",
							"This status is linked with items. In order to delete this status, you must deassociate it from items.");
				} else {
					data.put("isDeleted", true);
					data.put("message", "Status deleted");
				}
				
			}else if(type.equals("severity")){
				// Severities are checked against item fields by isAnySeverityLinked; again nothing
				// is removed here.
				boolean exists = isAnySeverityLinked(id);
				if (exists) {
					data.put("isDeleted", false);
					data.put("message",
							"This status is linked with items. In order to delete this status, you must deassociate it from items.");
				} else {
					data.put("isDeleted", true);
					data.put("message", "Severity deleted");
				}
			} else if (type.equals("group")) {
				// Groups are archived, not deleted, and only while the tenant keeps another
				// unarchived group and no workspace role uses this one.
				if(groupRepository.countByTenantAndArchiveFalse(tenant)>1) {
					List<WorkSpaceAccessRole> accessRoles =  workSpaceAccessRoleRepository.findByGroup(new Group(id));
					if(PropertyValidator.isValid(accessRoles)) {
						data.put("isDeleted", false);
						data.put("message", "This group is linked with workspaces. In order to delete this group, you must deassociate it from workspaces.");
					}else {
						// setArchive marks the document archived by id and class instead of
						// deleting it.
						customRepository.setArchive(id, true, Group.class);
						data.put("isDeleted", true);
						data.put("message", "Group deleted");
					}
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one group.");
				}	
			}else if (type.equals("role")) {
				// Roles follow the same rule: another unarchived role must remain and no workspace
				// role may use this one.
				if(roleRepository.countByTenantAndArchiveFalse(tenant)>1) {
					List<Role> roles = new ArrayList<Role>();
					roles.add(new Role(id));
					List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByRolesIn(roles);
					if(PropertyValidator.isValid(accessRoles)) {
						data.put("isDeleted", false);
						data.put("message", "This Role is linked with workspaces. In order to delete this role, you must deassociate it from workspaces.");
					}else {				
						customRepository.setArchive(id, true, Role.class);
						data.put("isDeleted", true);
						data.put("message", "Role deleted");
					}
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one role.");
				}
			}else if (type.equals("team")) {
				customRepository.setArchive(id, true, Team.class);
				data.put("isDeleted", true);
				data.put("message", "Team deleted");
			}else if (type.equals("issuetype")) {
				customRepository.setArchive(id, true, IssueType.class);
				data.put("isDeleted", true);
				data.put("message", "Issue Type deleted");
			}else if (type.equals("bucket")){
				// Buckets are stored as issue types, so they are archived through the IssueType
				// class.
				customRepository.setArchive(id, true, IssueType.class);
				data.put("isDeleted", true);
				data.put("message", "Bucket deleted");			
			} else if (type.equals("workflow") || type.startsWith("workflow")) {
				if (workFlowRepository.countByTenantAndArchiveFalse(tenant) > 1) {
					// type has the form "workflow-<workflowType>"
					String[] wfAndTpe = type.split("-");
					// An id-only workflow carrying the parsed type is enough for isWorkFlowLinked.
					WorkFlow wf = new WorkFlow(id, null, wfAndTpe.length > 1 ? wfAndTpe[1] : null);
					String error = isWorkFlowLinked(wf);
					if (PropertyValidator.isValid(error)) {
						data.put("isDeleted", false);
						data.put("message", error);
					} else {
						customRepository.setArchive(id, true, WorkFlow.class);
						data.put("isDeleted", true);
						data.put("message", "Workflow archived");
					}
				} else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one workflow.");
				}
			}else if (type.equals("workspace")) {
				// Workspaces are archived and their access roles removed; the last unarchived
				// workspace of the tenant is kept.
				if(workSpaceRepository.countByTenantAndArchiveFalse(tenant)>1) {
					customRepository.setArchive(id, true, WorkSpace.class);
					List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(new WorkSpace(id));
					workSpaceAccessRoleRepository.delete(accessRoles);
					data.put("isDeleted", true);
					data.put("message", "Collection Deleted");
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one workspace.");
				}
			}
			
			else if (type.equals("almaccount")) {
				// ALM accounts are deleted for real, but only when the account exists, no ART
				// workspace links it and no session uses its Jira or TFS configurations.
				AlmAccount almaccount = almAccountRepository.findOne(id);

				List<AlmConfigurations> almConfigs = null;
				List<TFSAlmConfigurations> tfsAlmConfigs = null;
				List<WorkSpace> artWorkSpaces = null;
				Boolean remove = true;
				if(PropertyValidator.isValid(almaccount)){
					AlmAccount _alm = new AlmAccount();
					_alm.setId(id);
					almConfigs = almConfigurationsRepository.findByAlmAccount(_alm);
					tfsAlmConfigs = tfsAlmConfigurationsRepository.findByAlmAccount(_alm);
					artWorkSpaces = workSpaceRepository.findByLinkedAlmAccounts(almaccount.getId());
				}else {
					data.put("isDeleted", false);
					data.put("message", "Account not deleted.");
					remove = false;
				}
				if(PropertyValidator.isValid(artWorkSpaces)) {
					data.put("isDeleted", false);
					data.put("message", "Account not deleted. Its asscoiated with ART's");
					remove = false;
				}
				if(PropertyValidator.isValid(almConfigs) && remove){
					List<Session> sessions = sessionRepository.findByAlmConfigurationsIn(almConfigs);
					if (PropertyValidator.isValid(sessions)) {
					   data.put("isDeleted", false);
					   data.put("message", "Account not deleted. Its asscoiated with sessions");
					   remove = false;
					} 
				}else if(PropertyValidator.isValid(tfsAlmConfigs) && remove){
					// TFS configurations are checked only when the account has no Jira
					// configurations.
					List<Session> sessions = sessionRepository.findByTfsAlmConfigurationsIn(tfsAlmConfigs);
					if (PropertyValidator.isValid(sessions)) {
						data.put("isDeleted", false);
						data.put("message", "Account not deleted. Its asscoiated with sessions");
						remove = false;
					}
				}
				if(remove) {
					almAccountRepository.delete(almaccount);
					data.put("isDeleted", true);
					data.put("message", "ALM Account deleted");
				}
			}
			
			// id and type are echoed for every type, including unknown ones, which get no
			// isDeleted or message.
			data.put("id", id);
			data.put("type", type);

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
	}

	@RequestMapping(value = "/remove/user")
	public void removeUser(@RequestBody User user) {
		// Hard delete; the delete endpoint archives or checks links instead.
		userRepository.delete(user);
	}

	@RequestMapping(value = "/remove/workflow")
	public void removeWorkFlow(@RequestBody WorkFlow workFlow) {
		workFlowRepository.delete(workFlow);
	}

	@RequestMapping(value = "/recover/workflow/{workflowId}")
	public WorkFlow recoverWorkFlow(@PathVariable("workflowId") String workflowId) {
		WorkFlow workFlow = null;
		// Only archived workflows are found, so the id must name an archived workflow.
		workFlow = workFlowRepository.findOneByIdAndArchiveTrue(workflowId);
		workFlow.setArchive(false);
		workFlow = workFlowRepository.save(workFlow);
		return workFlow;
	}

	@RequestMapping(value = "/remove/status")
	public void removeStatus(@RequestBody Status status) {
		statusRepository.delete(status);
	}

	@RequestMapping(value="/save/status")
	public Status saveStatus(@RequestBody Status status) {
		return statusRepository.save(status);
	}

    @RequestMapping("/connect/account/active")
    public void activateConnectAccount(@RequestBody JiraConnectVO jiraConnectVO) {
        aLMSyncService.activeConnectAccount(jiraConnectVO);
    }

    @RequestMapping("/emailconfig")
    public Config getEmailConfig() {

        // The isLocalDeployment property must be defined. When it is not "true", the endpoint
        // returns no body.
        if (env.getProperty("isLocalDeployment").equals("true")) {
            Config config = retrieveConfiguration();
            if (PropertyValidator.isValid(config)) {
                // Do not send password to client
                config.getMailConfig().setPassword(null);
                // These changes affect only the loaded copy, which is never saved. The response
                // carries the mail settings alone.
                config.setLdapConfig(null);
                return config;
            }
        }

        return null;
    }

    /**
     * Returns the first stored Config, or null when there is none.
     */
    private Config retrieveConfiguration() {
        List<Config> configs = configRepository.findAll();
        if (PropertyValidator.isValid(configs)) {
            return configs.get(0);
        }
        return null;
    }

    @RequestMapping("/save/emailconfig")
    @ResponseBody
    public ResponseEntity<Object> saveEmailConfig(@RequestBody MailConfig mailConfig) {
        // Mail settings can be changed only on local deployments; elsewhere the handler returns no
        // body. The isLocalDeployment property must be defined.
        if (env.getProperty("isLocalDeployment").equals("true")) {
            HashMap<String, Object> responseJson = new HashMap<>();
	
	        // Clearing the tenant and saving first makes this document the one matched by the
	        // tenant-null query below. This assumes at least one Config exists; an empty
	        // collection makes get(0) throw.
	        Config config=configRepository.findAll().get(0);
	        config.setTenant(null);
	        configRepository.save(config);
	
	        // Only a non-empty password is encrypted. If encryption fails, the method returns
	        // success=false before the mail settings are written, but the tenant change above has
	        // already been saved.
	        if(PropertyValidator.isValid(mailConfig.getPassword())) {
	            try {
					mailConfig.setPassword(EncDecUtility.encrypt(mailConfig.getPassword()));
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					responseJson.put("success", false);
					return new ResponseEntity<>(responseJson,HttpStatus.OK);
				}
	        }
	
	        Query query = new Query();
	        query.addCriteria(Criteria.where("tenant").is(null));
	        Update update =new Update();
	        update.set("mailConfig", mailConfig);
	
	        // updateFirst changes only the first tenant-less Config and replaces its whole
	        // mailConfig subdocument.
	        customRepository.getMongoTemplate().updateFirst(query, update, Config.class);
	        
	        responseJson.put("success", true);
	        
	        return new ResponseEntity<>(responseJson,HttpStatus.OK);
        }
        return null;
    }

    @RequestMapping("/ldapconfig")
    public Config getLdapConfig() {

        // As with mail settings, LDAP settings are served only on local deployments.
        if (env.getProperty("isLocalDeployment").equals("true")) {
            // get config
            Config config = retrieveConfiguration();
            if (PropertyValidator.isValid(config)) {
                // Do not send password to client
                config.getLdapConfig().setPassword(null);
                // These changes affect only the loaded copy, which is never saved. The response
                // carries the LDAP settings alone.
                config.setMailConfig(null);
                return config;
            }
        }

        return null;
    }

	/**
	 * This only applies while the session user is flagged as needing an MFA code. The code must
	 * equal the stored recovery code exactly. On a match the flag is cleared both in the session
	 * and on the stored user, and a new code from recoveryCode() is stored and returned as "reccode".
	 * Any exception yields HTTP 200 with an empty body.
	 */
	@RequestMapping(value = "/postreccode", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> postRecoveryCode(@RequestBody String code) {
		 try {
	        	HashMap<String,Object> responseData=new HashMap<>();
	        	// The context must exist and the session user must be waiting for an MFA code;
	        	// otherwise validate is false.
	        	if(UserContextUtil.getUserContext() !=null && UserContextUtil.getUserContext().getLoggedInUser().isRequireMFACode()) {
	            User currUser= userRepository.findByUserNameIgnoreCase(UserContextUtil.getUserContext().getUsername());
	           	if(currUser.getrecoveryMFACode() !=null && currUser.getrecoveryMFACode().equals(code)) {
	           		User savedUser= userRepository.findByUserNameIgnoreCase(UserContextUtil.getUserContext().getUsername());
	    			UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(false);
	    			savedUser.setRequireMFACode(false);
	    			String newRecoveryCode = recoveryCode();
	    			savedUser.setrecoveryMFACode(newRecoveryCode);
	    			savedUser.setreckeyUpdatedDate(new Date());
	    			userRepository.save(savedUser);
			
	    			responseData.put("validate", true);
	    			responseData.put("reccode", newRecoveryCode);
	    			return new ResponseEntity<>(responseData,HttpStatus.OK);
	    		}else {
	    			responseData.put("validate", false);
	    			return new ResponseEntity<>(responseData,HttpStatus.OK);
	    		}
	           	
	        	}
	            responseData.put("validate", false);
	        	return new ResponseEntity<>(responseData,HttpStatus.OK);
		 } catch (Exception e) {
	            LOGGER.error("",e);
	            e.printStackTrace();
	            return new ResponseEntity<>(null, HttpStatus.OK);
	     }	
	}

	/**
	 * Returns the first stored SAML config, or a blank unsaved one. The group list is attached on
	 * every response.
	 */
	@RequestMapping("/samlconfig")
	public ResponseEntity<Object> getSAMLConfig() {

		List<SAMLConfig> samlconfLst = samlConfigRepository.findAll();

		SAMLConfig samlconf = null;
		if (!PropertyValidator.isValid(samlconfLst)) {
			samlconf = new SAMLConfig();
		} else {
			samlconf = samlconfLst.get(0);
		}
		// Groups are attached for the group picker; the config is not saved here.
		samlconf.setGroups(groupRepository.findAll());
		return new ResponseEntity<>(samlconf, HttpStatus.OK);
	}

    /**
     * Reads an Azure metadata URL, takes the first path segment as the identity provider issuer,
     * and saves a new SAML config with provider "azure". A path like
     * "/abc123/federationmetadata/x.xml" gives "abc123". A path with only one segment makes
     * indexOf return -1, and the substring then throws before the try block.
     */
    public SAMLConfig getAzureSAMLMeta(@RequestParam(name = "url") String url) {

    		HttpGet get = new HttpGet(url);
    	    String path = get.getURI().getPath();
    	    
    	    String subPath = path.substring(1, path.length());
    	    
    	    String appId = subPath.substring(0, subPath.indexOf("/"));
    	    
        HttpClient httpclient = HttpClients.createMinimal();
        try {
            HttpResponse getResponse = httpclient.execute(get);
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Metadata comes from a remote host; refuse DTDs and external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    	    Document doc = dBuilder.parse(getResponse.getEntity().getContent());
            
    	    // Normalizing merges adjacent text nodes, so getTextContent returns the whole
    	    // certificate. Only the first X509Certificate and the first SingleSignOnService
    	    // element are used.
    	    doc.getDocumentElement().normalize();
    	    String certificate=doc.getElementsByTagName("X509Certificate").item(0).getTextContent();
    	   
    	    String loginUrl=doc.getElementsByTagName("SingleSignOnService").item(0).
    	    		getAttributes().getNamedItem("Location").getNodeValue();
    	   
    	    SAMLConfig config=new SAMLConfig();
    	    config.setIdentityProviderIssuer(appId);
    	    config.setIdentityProviderSingleSign(loginUrl);
    	    config.setXcertificate(certificate);
    	    config.setProvider("azure");
    	    samlConfigRepository.save(config);
    	    
    	    return config;
        } catch (Exception ex) {
            LOGGER.error("Error while sending email :"+StringUtils.getTraceString(ex));
            return null;
        }

    }

    /**
     * Reads Okta metadata into a SAMLConfig. Unlike the Azure variant, this config is not saved
     * and has no provider set. Any parse or network failure returns null.
     */
    public SAMLConfig getOktaSAMLMeta(@RequestParam(name = "url") String url) {

		HttpGet get = new HttpGet(url);
	    
        HttpClient httpclient = HttpClients.createMinimal();
        try {
            HttpResponse getResponse = httpclient.execute(get);
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Metadata comes from a remote host; refuse DTDs and external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    	    Document doc = dBuilder.parse(getResponse.getEntity().getContent());
            
    	    doc.getDocumentElement().normalize();
    	    
    	    // The factory is not namespace-aware, so elements are matched by their qualified
    	    // names, "md:" and "ds:" prefixes included.
    	    String entityId=doc.getElementsByTagName("md:EntityDescriptor").item(0).
    	    		getAttributes().getNamedItem("entityID").getNodeValue();
    	    
    	    String certificate=doc.getElementsByTagName("ds:X509Certificate").item(0).getFirstChild().getTextContent();
    	    
    	    String location=doc.getElementsByTagName("md:SingleSignOnService").item(0).
    	    		getAttributes().getNamedItem("Location").getNodeValue();
    	   
    	    SAMLConfig config=new SAMLConfig();
    	    config.setXcertificate(certificate);
    	    config.setIdentityProviderIssuer(entityId);
    	    config.setIdentityProviderSingleSign(location);
    	    
    	    return config;
        } catch (Exception e) {
        	LOGGER.error(StringUtils.getTraceString(e));
            return null;
        }

    }

    @RequestMapping("/apitoken")
    public ResponseEntity<Object> getApiToken() {

        List<ApiToken> apiTokenList = apiTokenRepository.findAll();

        ApiToken apiToken= null;
        // With no stored token, an unsaved token with provider "Okta" is returned.
        if (apiTokenList == null || apiTokenList.isEmpty()) {
        	apiToken = new ApiToken();
            apiToken.setProvider("Okta");
        } else {
        	apiToken = apiTokenList.get(0);
        }

        return new ResponseEntity<>(apiToken, HttpStatus.OK);
    }

    @RequestMapping("/getPaymentDetails")
    @ResponseBody
    public ResponseEntity<Object> getPaymentDetails() {
    	HashMap<String, Object> responseJson = new HashMap<>();
    	// The Stripe key is a static, process-wide setting and is reassigned on every call.
    	Stripe.apiKey = env.getProperty("stripe.apiKey");
    	// When stripe.apiBase is set, API calls go to that base URL; without it the library's live
    	// base applies.
    	Stripe.overrideApiBase(env.getProperty("stripe.apiBase", Stripe.LIVE_API_BASE));
        try{
        	JSONObject sourceJsonObj =  new JSONObject();
        	PaymentDetails paymentDetails=companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId()).getPaymentDetails();
        	if(paymentDetails != null) {
        		// When intent_id is set, it is used as a PaymentMethod id. Otherwise the card
        		// comes from the customer's first source.
        		if(paymentDetails.getIntent_id() != null) {
        			
		        	PaymentMethod paymentMethod = PaymentMethod.retrieve(paymentDetails.getIntent_id());
		
					// Only brand, last four digits and expiry month and year are returned, never
					// the full card number.
					responseJson.put("brand", paymentMethod.getCard().getBrand());
					responseJson.put("last4", paymentMethod.getCard().getLast4());
					responseJson.put("exp_month", paymentMethod.getCard().getExpMonth());
					responseJson.put("exp_year", paymentMethod.getCard().getExpYear());
        		}
        		else {
        			
        		    Map<String, Object> retrieveParams = new HashMap<String, Object>();
        		    String customerIds=paymentDetails.getCustomerId();
        		    
        		    List<String> expandList = new ArrayList<String>();
        		    expandList.add("sources");
        		    // Sources must be expanded for getSources() to carry data.
        		    retrieveParams.put("expand", expandList);
        		    Customer customer = Customer.retrieve(customerIds, retrieveParams, null);
        		    
     	            // Only the first source is read. An empty list throws, which ends in a null
     	            // response.
     	            String sourceJson= ((StripeObject) customer.getSources().getData().get(0)).toJson();
     	            sourceJsonObj = new JSONObject(sourceJson);
     	            JSONObject typeDataJsonObj = (JSONObject)sourceJsonObj.get("card");
     	            responseJson.put("brand", typeDataJsonObj.get("brand"));
     	    		responseJson.put("last4", typeDataJsonObj.get("last4"));
     	    		responseJson.put("exp_month", typeDataJsonObj.get("exp_month"));
     	    		responseJson.put("exp_year", typeDataJsonObj.get("exp_year"));
        		}
        	}
        	// A company without payment details gets an empty map.
        	return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }catch(Exception ex){
            LOGGER.error("Error while Getting Payment Details :"+StringUtils.getTraceString(ex));
            return null;
        }
    }

    @RequestMapping("/cancelPayment/{days}")
    public void cancelPayment(@PathVariable(value = "days") String days) {
        // The bcc recipient depends on server.domain: one fixed address for one specific domain,
        // another for the rest.
        String bcc = "billing-test@mail.example";
        if("product.example".equals(env.getProperty("server.domain"))) {
            bcc = "finance@product.example";
        }

        // The payer email is read before the payment details are cleared.
        Company company=companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
        String companyEmail=company.getPaymentDetails().getEmail();
        company.setPaymentDetails(null);

        // The plan stays valid until the already-paid next payment date. This must be set before
        // the formatting below, which needs a non-null date.
        company.setExpiryDate(company.getNextPaymentDate());
        // The next payment date and the payment key are cleared together with the payment details.
        company.setNextPaymentDate(null);
        company.setPaymentKey(null);
        Map<String, Object> mailData = new HashMap<String, Object>();

        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy");
        String expiryDate = formatter.format(company.getExpiryDate());
        mailData.put("expiryDate", expiryDate);
        // The greeting uses the acting user's full name, not the payer's.
        mailData.put("fullName", UserContextUtil.getUserContext().getLoggedInUser().getFullName());

        String baseUrl = getHttpScheme() + "://" + company.getUrlPrefix() + '.' + env.getProperty("server.domain");
        if(env.getProperty("isLocalDeployment").equals("true")) {
            baseUrl = company.getUrl();
        }
        // The mail links to the billing section of the administration page.
        mailData.put("paymentURL", baseUrl  + "/administration#billing");

        // A company with no package config is reported as "Legacy". With live chat it is reported
        // as "Premium Cloud", otherwise "Basic Cloud".
        if(company.getPaymentPackageConfig() != null) {
            if(company.getPaymentPackageConfig().getLiveChat()) {
                mailData.put("planType", "Premium Cloud");
            }
            else {
                mailData.put("planType", "Basic Cloud");
            }
        }
        else {
            mailData.put("planType", "Legacy");
        }

        // The company is saved before any mail is sent, so a mail failure does not undo the
        // cancellation.
        companyRepository.save(company);

        // If the payer cancels, one mail goes out with the billing bcc. Otherwise the payer gets a
        // copy without bcc, and the acting user gets one with bcc.
        if(companyEmail.equalsIgnoreCase(UserContextUtil.getUserContext().getLoggedInUser().getEmail())) {
            mailSender.sendMail(companyEmail, bcc, "Plan Cancellation", "cancelPaymentTemplate", mailData, true);
        }
        else {
            mailSender.sendMail(companyEmail, "Plan Cancellation", "cancelPaymentTemplate", mailData, true);
            mailSender.sendMail(UserContextUtil.getUserContext().getLoggedInUser().getEmail(), bcc, "Plan Cancellation", "cancelPaymentTemplate", mailData, true);
        }
    }

    @RequestMapping("/save/ldapconfig")
    @ResponseBody
    public ResponseEntity<Object> saveLdapConfig(@RequestBody Config.LDAPConfig ldapConfig) {

        // LDAP settings can be saved only on local deployments; elsewhere the body is empty.
        if (env.getProperty("isLocalDeployment").equals("true")) {
            HashMap<String, Object> responseJson = new HashMap<>();
            List<String> baseDNList;
            try {
            	// The credentials are tested before anything is stored. An exception or a null
            	// result returns success=false, and no LDAP settings are written.
            	baseDNList = ldapService.authenticate(ldapConfig.getUserDn(), ldapConfig.getPassword(),ldapConfig);
            	// When an add-user DN is given, the bind user must also be found under
            	// addUserDn,baseDn, or the settings are rejected.
            	if(ldapConfig.getAddUserDn()!=null) {
                    AndFilter filter = new AndFilter();
                    // Active Directory binds are searched by sAMAccountName using the part of the
                    // bind name before "@"; OpenLDAP binds by uid with the whole name. The
                    // AndFilter holds the same condition.
                    if(ldapConfig.getLdapType().equals(Config.ACTIVE_DIR)) {
                    	filter.and(new EqualsFilter("sAMAccountName", ldapConfig.getUserDn().split("@")[0]));
                    }
                    else {
                    	filter.and(new EqualsFilter("uid", ldapConfig.getUserDn()));
                    }

            		// Values are escaped with LdapEncoder.filterEncode, so characters such as "*"
            		// or "(" in the name cannot change the filter. Example: bind name "jdoe@corp"
            		// gives (sAMAccountName=jdoe).
            		String searchStr="(sAMAccountName="+LdapEncoder.filterEncode(ldapConfig.getUserDn().split("@")[0])+")";
            		if(ldapConfig.getLdapType().equals(Config.OPEN_LDAP)) {
            			searchStr="(uid="+LdapEncoder.filterEncode(ldapConfig.getUserDn())+")";
            		}
            		// The search runs with the new credentials under addUserDn below baseDn,
            		// before any settings are stored.
            		List<LdapUser> ldapUsers = ldapService.searchLdap(ldapConfig.getUserDn(),ldapConfig.getPassword(),ldapConfig.getBaseUrl(),ldapConfig.getBaseDn(),ldapConfig.getAddUserDn(),searchStr,ldapConfig.isSsl());
            		if(!PropertyValidator.isValid( ldapUsers)) {
            			responseJson.put("success", false);
                        responseJson.put("error", true);
                        responseJson.put("message", "Could not found user in "+ldapConfig.getAddUserDn()+","+ldapConfig.getBaseDn());
                        return new ResponseEntity<>(responseJson,HttpStatus.OK);
            		}
            	}
            } catch (Exception e) {
            	LOGGER.error(StringUtils.getTraceString(e));
                responseJson.put("success", false);
                responseJson.put("error", true);
                responseJson.put("message", e.getMessage());
                return new ResponseEntity<>(responseJson,HttpStatus.OK);

            }
            if(baseDNList == null) {
                responseJson.put("success", false);
                return new ResponseEntity<>(responseJson,HttpStatus.OK);
            }

            // Same first-Config handling as saveEmailConfig: its tenant is cleared and saved so
            // the tenant-null update below targets it. At least one Config must exist.
            Config config=configRepository.findAll().get(0);
            config.setTenant(null);
            configRepository.save(config);

            // A blank password in the request keeps the one already stored.
            if(PropertyValidator.isValid(config.getId()) && !PropertyValidator.isValid(ldapConfig.getPassword())) {
                ldapConfig.setPassword(config.getLdapConfig().getPassword());
            }
            Query query = new Query();
            query.addCriteria(Criteria.where("tenant").is(null));
            Update update =new Update();


            // A failure here aborts before the LDAP update, but the tenant change above has
            // already been saved.
            if (PropertyValidator.isValid(ldapConfig.getPassword())) {
                try {
					ldapConfig.setPassword(EncDecUtility.encrypt(ldapConfig.getPassword()));
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					responseJson.put("success", false);
					responseJson.put("error", true);
					responseJson.put("message", e.getMessage());
					return new ResponseEntity<>(responseJson,HttpStatus.OK);
				}
            }
			
            // The whole ldapConfig subdocument is replaced by the request's settings, with the
            // password encrypted.
            update.set("ldapConfig", ldapConfig);
            customRepository.getMongoTemplate().updateFirst(query, update, Config.class);

            responseJson.put("success", true);
            return new ResponseEntity<>(responseJson,HttpStatus.OK);
        }
        return null;
    }

    @RequestMapping("/reset/ldapconfig")
    @ResponseBody
    public ResponseEntity<Object> resetLdapConfig(@RequestBody Config.LDAPConfig ldapConfig) {
        HashMap<String, Object> responseJson = new HashMap<>();
        Config config=configRepository.findAll().get(0);
        // The default LDAP config cannot be reset. Otherwise it is replaced with an empty one, and
        // the request body is not read.
        if(config.checkDefaultLDAP()) {
            responseJson.put("success", false);
        } else {
            config.setLdapConfig(new Config.LDAPConfig());
            configRepository.save(config);
            responseJson.put("success", true);
        }

        return new ResponseEntity<>(responseJson,HttpStatus.OK);
    }

	/**
	 * Reports which premium features the company uses, for the licence downgrade warnings. The
	 * request body is not read.
	 */
	@RequestMapping(value = { "/check/premiumfeatures" })
	@ResponseBody
	public ResponseEntity<Object> checkSamlAndLdap(@RequestBody Map map) {
		Company company = UserContextUtil.getUserContext().getCurrentCompany();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// SAML counts when a config exists for the company's tenant.
		SAMLConfig samlconfig = samlConfigRepository.findByTenant(company.getTenant());
		if (samlconfig != null) {
			responseJson.put("saml", true);
		} else {
			responseJson.put("saml", false);
		}
		// LDAP counts when the first Config differs from the default LDAP settings; at least one
		// Config must exist.
		Config config = configRepository.findAll().get(0);
		if (config.checkDefaultLDAP()) {
			responseJson.put("ldap", false);
		} else {
			responseJson.put("ldap", true);
		}
		List<AlmAccount> AlmAccounts = almAccountRepository.findAll();
		responseJson.put("auth", false);
		for (AlmAccount alm : AlmAccounts) {
			// auth is true when any ALM account's Jira auth type is named "Auth", ignoring case.
			if ((alm.getJiraAuthType() != null) && alm.getJiraAuthType().name().equalsIgnoreCase("Auth")) {
				responseJson.put("auth", true);
				break;
			}
		}

		// api is true when the tenant has at least one unrevoked user API key.
		boolean apiCreated = userApiKeyRepository.existsByTenantAndRevoked(company.getTenant(), false);
		responseJson.put("api", apiCreated);

		responseJson.put("okta", false);
		List<ApiToken> apiTokenList = apiTokenRepository.findAll();
		if (!apiTokenList.isEmpty()) {
			for (ApiToken apiToken : apiTokenList) {
				// The token flag turns true when any stored API token has the fixed provider name,
				// ignoring case; getProvider must not be null.
				if (apiToken.getProvider().equalsIgnoreCase("Okta")) {
					responseJson.put("okta", true);
				}
			}
		}
		Company oldCompany = companyRepository.findById(company.getId());
		responseJson.put("security", false);
		// security and art come from the stored company, not the session copy.
		if (oldCompany.getSecurityPolicy() != null) {
			responseJson.put("security", true);
		}
		responseJson.put("art", oldCompany.isEnableArt());

		responseJson.put("solutionBoard", false);
		// A single solution board is enough for the flag.
		List<SolutionBoard> solutionBoardList = solutionBoardRepository.findAll();
		if (solutionBoardList.size() > 0) {
			responseJson.put("solutionBoard", true);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves SAML settings onto the first stored config, or a new one, after checking that the
	 * signing key alias exists in the uploaded keystore. Fields are copied one by one, so only
	 * these reach the store.
	 */
	@RequestMapping(value = { "/save/samlconfig" })
	@ResponseBody
	public ResponseEntity<Object> saveSamlConfig(@RequestBody SAMLConfig samlConfig) {

		if (samlConfig != null) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			SAMLConfig samlconf;
			String error = null;
			List<SAMLConfig> samlconfList = samlConfigRepository.findAll();
			if ((samlconfList != null) && !samlconfList.isEmpty()) {
				samlconf = samlconfList.get(0);
			} else {
				samlconf = new SAMLConfig();
			}
			samlconf.setIdentityProviderIssuer(samlConfig.getIdentityProviderIssuer());
			samlconf.setIdentityProviderSingleSign(samlConfig.getIdentityProviderSingleSign());
			samlconf.setIdentityProviderSingleSignOut(samlConfig.getIdentityProviderSingleSignOut());
			samlconf.setXcertificate(samlConfig.getXcertificate());
			samlconf.setGroup(samlConfig.getGroup());
			samlconf.setCallBack(samlConfig.getCallBack());
			samlconf.setAddAsInActiveUser(samlConfig.isAddAsInActiveUser());
			samlconf.setAddkeystore(samlConfig.isAddkeystore());
			samlconf.setForceLogin(samlConfig.isForceLogin());
			samlconf.setCustomMsg(samlConfig.getCustomMsg());
			samlconf.setSignKeyAlias(samlConfig.getSignKeyAlias());
			samlconf.setSignKeyStoreId(samlConfig.getSignKeyStoreId());
			samlconf.setSingKeyPass(samlConfig.getSingKeyPass());
			samlconf.setIncludeAssertionConsumerServiceURL(samlConfig.isIncludeAssertionConsumerServiceURL());
			samlconf.setIdentityProvider(samlConfig.getIdentityProvider());

			// The keystore file id changes only when a keystore is requested with an id; turning
			// the keystore off clears it to an empty string, and the flag on without an id keeps
			// the stored value.
			if (samlConfig.isAddkeystore() && PropertyValidator.isValid(samlConfig.getKeyStoreFileId())) {
				samlconf.setKeyStoreFileId(samlConfig.getKeyStoreFileId());
			} else if (!samlConfig.isAddkeystore()) {
				samlconf.setKeyStoreFileId("");
			}
			try {
				// When a signing keystore id is set, the keystore stream is loaded by the keystore
				// file id and opened with the signing key password, and the alias must be present
				// in it.
				if (PropertyValidator.isValid(samlconf.getSignKeyStoreId())) {
					InputStream inputStream = MongoSyncUtils.retrieveStreamDataById(samlconf.getKeyStoreFileId(), mongoConfig);
					KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
					ks.load(inputStream, samlconf.getSingKeyPass().toCharArray());
					if (!ks.containsAlias(samlconf.getSignKeyAlias())) {
						Enumeration<String> aliasEnum = ks.aliases();
						List<String> aliasList = new ArrayList<String>();
						while (aliasEnum.hasMoreElements()) {
							String vlaue = aliasEnum.nextElement();
							aliasList.add(vlaue);
						}
						// Example: a keystore with aliases a and b and a requested alias c answers
						// 400 with a message ending in [a, b].
						error = "Alias doesn't match. Please enter the correct Alias: " + Arrays.toString(aliasList.toArray());
						LOGGER.error(error);
						responseJson.put("error", error);
						return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
					}
				}

			} catch (Exception e) {
				// Any failure while loading, such as a wrong password or a missing stream, answers
				// 400 with the exception message; nothing is saved.
				LOGGER.error(StringUtils.getTraceString(e));
				responseJson.put("error", e.getMessage());
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			// Reached only after the alias check passed or was not needed.
			SAMLConfig savedSamlConfig = samlConfigRepository.save(samlconf);

			if (PropertyValidator.isValid(error)) {
				responseJson.put("errorMessage", error);
			}
			responseJson.put("samlConfig", savedSamlConfig);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		return null;

	}

	@RequestMapping(value = { "/user-prompt-{checked}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> updateUserAlmPrompts(@PathVariable("checked") String checked) {
		Company companyFetch = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		// Path /user-prompt-true turns the profile prompt on; any other suffix turns it off.
		if ("true".equals(checked)) {
			companyFetch.setPrompForProfile(true);
		} else {
			companyFetch.setPrompForProfile(false);
		}
		companyRepository.save(companyFetch);
		responseJson.put("success", true);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = { "/reset/securitypolicy" })
	@ResponseBody
	public ResponseEntity<Object> resetSecurityPolicy(@RequestBody Company company) {
		Company companyFetch = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// Clears the current company's security policy; success is false when none was set. The
		// body is not read.
		if (companyFetch.getSecurityPolicy() != null) {
			companyFetch.setSecurityPolicy(null);
			companyRepository.save(companyFetch);
			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = { "/reset/samlconfig" })
	@ResponseBody
	public ResponseEntity<Object> resetSamlConfig(@RequestBody Company company) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// Deletes the SAML config of the tenant named in the posted company; success is false when
		// there is none.
		SAMLConfig samlconfig = samlConfigRepository.findByTenant(company.getTenant());
		if (samlconfig != null) {
			samlConfigRepository.delete(samlconfig);
			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Resets several premium features at once: SAML for the posted company, MFA for the posted
	 * user id, the company's security policy, and stored API tokens with the fixed provider name.
	 */
	@RequestMapping(value = { "/reset/premiumfeatures" })
	@ResponseBody
	public ResponseEntity<Object> resetPremiumFeatures(@RequestBody String reqBody) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		// The body holds "company" as a JSON string, parsed separately with the Codehaus
		// ObjectMapper, and "user" as an id string.
		HashMap<String, Object> body = g.fromJson(reqBody, T.getType());

		String companyString = (String) body.get("company");
		String userString = (String) body.get("user");
		ObjectMapper map = new ObjectMapper();
		Company company = null;
		try {
			// A parse failure is printed and leaves company null, which skips the SAML and policy
			// steps.
			company = map.readValue(companyString, Company.class);
		} catch (IOException e) {
			System.out.println(e);
		}
		ResponseEntity<Object> responseSamlJson = null;
		if (PropertyValidator.isValid(company)) {
			responseSamlJson = resetSamlConfig(company);
		}
		if (userString != null) {
			HashMap<String, Object> user = new HashMap<String, Object>();
			user.put("id", userString);
			// disableMFA applies its own permission check against the session user and sends its
			// own mail.
			disableMFA(user);
		}

		if (PropertyValidator.isValid(company)) {
			Company storedCompany = companyRepository.findById(company.getId());
			if (PropertyValidator.isValid(storedCompany) && PropertyValidator.isValid(storedCompany.getSecurityPolicy())) {
				storedCompany.setSecurityPolicy(null);
				companyRepository.save(storedCompany);
			}
		}
		resetApiToken();

		// The body is the SAML reset response nested inside, or null when no company was parsed.
		return new ResponseEntity<Object>(responseSamlJson, HttpStatus.OK);
	}

	/**
	 * Stores the single API token record, updating the first stored one when present. A blank
	 * token in the request keeps the stored token, so the provider can change without resending
	 * it.
	 */
	@RequestMapping(value = { "/save/apitoken" })
	@ResponseBody
	public ResponseEntity<Object> saveApiToken(@RequestBody ApiToken apiToken) {
		if (apiToken != null) {

			ApiToken apitoken;
			List<ApiToken> apiTokenList = apiTokenRepository.findAll();
			if ((apiTokenList != null) && !apiTokenList.isEmpty()) {
				apitoken = apiTokenList.get(0);
				if (!PropertyValidator.isValid(apiToken.getToken())) {
					apiToken.setToken(apitoken.getToken());
				}
			} else {
				apitoken = new ApiToken();

			}
			apitoken.setProvider(apiToken.getProvider());
			apitoken.setToken(apiToken.getToken());
			ApiToken savedApiToken = apiTokenRepository.save(apitoken);
			return new ResponseEntity<Object>(savedApiToken, HttpStatus.OK);
		}

		return null;
	}

	@RequestMapping(value = { "/reset/apitoken" })
	@ResponseBody
	public ResponseEntity<Object> resetApiToken() {
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("success", false);
		List<ApiToken> apiTokenList = apiTokenRepository.findAll();
		if (!apiTokenList.isEmpty()) {
			for (ApiToken apiToken : apiTokenList) {
				// Each token whose provider equals the fixed name, ignoring case, is deleted;
				// success turns true when at least one was removed.
				if (apiToken.getProvider().equalsIgnoreCase("Okta")) {
					apiTokenRepository.delete(apiToken);
					response.put("success", true);
				}
			}
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Tests LDAP credentials without saving. Success is signalled by a baseDN key holding the
	 * list; failure by success false and the error message.
	 */
	@RequestMapping(value = { "/test/ldapconfig" })
	@ResponseBody
	public ResponseEntity<Object> testLdapConnection(@RequestBody Config.LDAPConfig ldapConfig) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (PropertyValidator.isValid(ldapConfig)) {
			try {
				List result = ldapService.authenticate(ldapConfig.getUserDn(), ldapConfig.getPassword(), ldapConfig);
				responseJson.put("baseDN", result);

			} catch (Exception e) {
				responseJson.put("success", false);
				responseJson.put("error", e.getMessage());
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Sends a test mail to the acting user with the unsaved settings from the request, so settings
	 * can be tried before they are saved.
	 */
	@RequestMapping(value = { "/test/emailconfig" })
	@ResponseBody
	public ResponseEntity<Object> testSmtpConfig(@RequestBody MailConfig mailConfig) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User u = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		String usrEmail = u.getEmail();
		try {
			Map<String, Object> kv = new HashMap<>();
			kv.put("testBy", usrEmail);
			// A sending failure answers success false with the exception message and status 200.
			mailSender.sendTestMail(usrEmail, "Acme SMTP settings worked", "testMailTemplate", kv, true, mailConfig);
			responseJson.put("success", true);
			responseJson.put("email", usrEmail);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception ex) {
			responseJson.put("success", false);
			responseJson.put("error", ex.getMessage());
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	/**
	 * Checks whether an address belongs to a regular account, one with no userType or the fixed
	 * default type, and how it relates to the current company. Missing keys in the reply mean
	 * false.
	 */
	@RequestMapping(value = { "/emailexist" })
	@ResponseBody
	public ResponseEntity<Object> isEmailExists(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			JSONObject reqObj = new JSONObject(payload);
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			List<String> alreadyEmails = new ArrayList<>();
			alreadyEmails.add(reqObj.getString("userEmail"));
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

			Query query = new Query();
			// Sorted newest first by updatedOn, so the most recently updated account decides the
			// flags.
			query.with(new Sort(Sort.Direction.DESC, "updatedOn"));

			query.addCriteria(Criteria.where("email").in(alreadyEmails));

			Criteria criteria = new Criteria();
			criteria = new Criteria().orOperator(new Criteria[] { Criteria.where("userType").is(null), Criteria.where("userType").is("KENDIS") });
			query.addCriteria(criteria);

			List<User> alreadyUsers = mongoTemplate.find(query, User.class);
			if (PropertyValidator.isValid(alreadyUsers)) {
				responseJson.put("alreadyUser", true);
				User alreadyUser = alreadyUsers.get(0);
				List<UserCompany> userCompanies = alreadyUser.getUserCompanies();
				for (int i = 0; i < userCompanies.size(); i++) {
					// userInCompany is set for a membership in the current company;
					// archivedInCompany is added when that membership is archived.
					if (userCompanies.get(i).getCompany().getId().equals(cid)) {
						responseJson.put("userInCompany", true);
						if (userCompanies.get(i).getIsArchive()) {
							responseJson.put("archivedInCompany", true);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("FAILED(" + "isEmailExists" + "): " + StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping({ "/configuration/{type}" })
	public ResponseEntity<Object> getCompanyCustomize(@PathVariable("type") String configType) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		Company _comp = companyRepository.findOne(cid);
		// The security policy is hidden unless the path type is "security"; the change is on the
		// loaded copy only and is not saved.
		if ((!PropertyValidator.isValid(configType)) || (!configType.equals("security"))) {
			_comp.setSecurityPolicy(null);
		}
		// Two lists from EnumFeature, built with false and with true, sent as features and
		// orgFeatures.
		responseJson.put("features", EnumFeature.getAllValuesList(false));
		responseJson.put("orgFeatures", EnumFeature.getAllValuesList(true));
		responseJson.put("company", _comp);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/toggle/feature", method = RequestMethod.POST)
	public HashMap<String, Object> toggleFeature(@RequestBody HashMap<String, Object> data) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			// Switches one payment-package feature. Key and value must both be present; otherwise
			// only the current config is returned.
			if (PropertyValidator.isValid(data.get("key")) && PropertyValidator.isValid(data.get("value"))) {
				String key = (String) data.get("key");
				Boolean value = (Boolean) data.get("value");
				customRepository.updatePaymentPackageConfig(key, value);
			}
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp = companyRepository.findById(cid);
			PaymentPackageConfig paymentPackageConfig = comp.getPaymentPackageConfig();
			// The reloaded config is also put on the session's company, so the session sees the
			// change.
			UserContextUtil.getUserContext().getCurrentCompany().setPaymentPackageConfig(comp.getPaymentPackageConfig());
			response.put("paymentPackageConfig", paymentPackageConfig);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			response.put("error", e);
		}
		return response;
	}

	@RequestMapping(value = "/toggle/externalLinkFeature", method = RequestMethod.POST)
	public HashMap<String, Object> toggleExternalFeature(@RequestBody HashMap<String, Object> data) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			if (PropertyValidator.isValid(data.get("key")) && PropertyValidator.isValid(data.get("value"))) {
				String key = (String) data.get("key");
				Boolean value = (Boolean) data.get("value");
				// Switches one customization feature; unlike the payment-package toggle, the
				// session copy is not updated.
				customRepository.updateCustomization(key, value);
			}
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp = companyRepository.findById(cid);
			Customize customization = comp.getCustomization();
			response.put("customization", customization);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			response.put("error", e);
		}
		return response;
	}

	/**
	 * Sets the external links heading when a title is given and returns the stored heading. On an
	 * error the exception message is returned as the body instead. The company must have a
	 * customization.
	 */
	@RequestMapping(value = "/titleupdate", method = RequestMethod.POST)
	public String updateTitle(@RequestBody Map<String, String> _title) {
		String response = null;
		String title = null;
		try {
			title = _title.get("title");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {

			if (PropertyValidator.isValid(title)) {
				customRepository.updateExternalLinksTitle("customization.externalLinksHeading", title);
			}

			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp = companyRepository.findById(cid);

			String updatedTitle = comp.getCustomization().getExternalLinksHeading();
			response = updatedTitle;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			response = e.getMessage();
		}
		return response;

	}

	@RequestMapping(value = "/fetchTitle", method = RequestMethod.GET)
	public String fetchTitle() {
		String response = "";

		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		Company comp = companyRepository.findById(cid);
		response = comp.getCustomization().getExternalLinksHeading();

		return response;

	}

	/**
	 * Saves the company's security policy and decides when the password expiry clock starts,
	 * stored as expirySetOn.
	 */
	@RequestMapping("/passwordpolicy/save")
	public ResponseEntity<Object> saveSecurityPolicy(@RequestBody SecurityPolicy securityPolicy) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company = companyRepository.findOne(cid);
		if (PropertyValidator.isValid(company)) {
			// Start from the stored start date, if there is one.
			if (company.getSecurityPolicy() != null && company.getSecurityPolicy().getExpirySetOn() != null) {
				securityPolicy.setExpirySetOn(company.getSecurityPolicy().getExpirySetOn());
			}
			if (PropertyValidator.isValid(company.getSecurityPolicy())) {
				// Changing the password change duration restarts the clock. Example: stored 90 and
				// new 60 set expirySetOn to now; a new value of 90 keeps the stored date.
				if (company.getSecurityPolicy().getPasswordChangeDuration() != securityPolicy
						.getPasswordChangeDuration()) {
					securityPolicy.setExpirySetOn(new Date());
				}
			} else {
				// A first policy starts the clock unless its duration is -1.
				if (securityPolicy.getPasswordChangeDuration() != -1) {
					securityPolicy.setExpirySetOn(new Date());
				}
			}

			if (PropertyValidator.isValid(securityPolicy.getSessionInactivityTimeout())) {
				securityPolicy.setSessionInactivityTimeout(securityPolicy.getSessionInactivityTimeout());
			} else {
				securityPolicy.setSessionInactivityTimeout(null);
			}

			if (PropertyValidator.isValid(securityPolicy.getSessionMaxAge())) {
				securityPolicy.setSessionMaxAge(securityPolicy.getSessionMaxAge());
			} else {
				securityPolicy.setSessionMaxAge(null);
			}

			company.setSecurityPolicy(securityPolicy);
			companyRepository.save(company);

			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/orgName/save")
	public ResponseEntity<Object> saveOrgName(@RequestBody HashMap<String, Object> body) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String organizationName = (String) body.get("orgName");
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();

		Company company = companyRepository.findOne(cid);
		if (PropertyValidator.isValid(company)) {
			// Renames the current company and returns the saved company in the reply.
			company.setName(organizationName);
			companyRepository.save(company);
			responseJson.put("company", company);
			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Changes only the header colour in the company's customization, creating one when absent, and
	 * mirrors it into the session company. A missing company answers an empty map.
	 */
	@RequestMapping("/headercolor/save")
	public ResponseEntity<Object> saveHeaderColor(@RequestBody Customize _customize) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		Company _comp = companyRepository.findOne(cid);
		if (PropertyValidator.isValid(_comp)) {
			Customize customize = _comp.getCustomization();
			if (!PropertyValidator.isValid(customize)) {
				customize = new Customize();
			}
			customize.setHeaderColor(_customize.getHeaderColor());
			_comp.setCustomization(customize);
			companyRepository.save(_comp);

			UserContextUtil.getUserContext().getCurrentCompany().setCustomization(customize);
			responseJson.put("success", true);
			responseJson.put("customize", customize);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/captcha", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> checkCaptcha(@RequestBody String requestPayload) {
		// The captcha helper receives a fixed secret and the raw request payload; its result is
		// the response body.
		return new ResponseEntity<Object>(KendisUtils.isCaptchaValid("YOUR_RECAPTCHA_SECRET", requestPayload),
				HttpStatus.OK);

	}

	/**
	 * Decrypts a payment key with KhufiaKari and splits the plain text on ":"; a successful
	 * decrypt is required for the split.
	 */
	private String[] decryptPaymentKey(String key) {
		String decKey = null;
		try {
			decKey = new KhufiaKari().decrypt(key);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return decKey.split(":");
	}

	/**
	 * Collects which premium features are in use; All is true when at least one is. Errors leave
	 * the map empty, and savePaymentKey then finds no All entry.
	 */
	private HashMap<String, Object> checkLdapAndSamalConfig(Company company) {

		HashMap<String, Object> paymentDetail = new HashMap<String, Object>();
		try {

			// The first Config must exist; otherwise the catch returns the empty map.
			Config config = configRepository.findAll().get(0);
			SAMLConfig samlconfig = samlConfigRepository.findByTenant(company.getTenant());
			List<SolutionBoard> solutionBoardList = solutionBoardRepository.findAll();
			if (samlconfig != null || !config.checkDefaultLDAP() || solutionBoardList.size() > 0
					|| company.getSecurityPolicy() != null) {
				paymentDetail.put("smalConfig", samlconfig != null);
				paymentDetail.put("ldapConfig", !config.checkDefaultLDAP());
				paymentDetail.put("solutionBoard", solutionBoardList.size() > 0);
				paymentDetail.put("security", company.getSecurityPolicy() != null);
				paymentDetail.put("All", true);
			} else {
				paymentDetail.put("smalConfig", false);
				paymentDetail.put("ldapConfig", false);
				paymentDetail.put("solutionBoard", false);
				paymentDetail.put("security", false);
				paymentDetail.put("All", false);
			}

		} catch (Exception ex) {
		}

		return paymentDetail;
	}

	/**
	 * Applies a licence key. The key is decrypted and checked against current usage and expiry; if
	 * the new plan would switch off features in use, warnings come back and nothing is saved
	 * unless disableAll was sent. Every reply uses status 202 with success as the string "true" or
	 * "false".
	 */
	@RequestMapping(value = "/paymentkey", method = RequestMethod.POST)
	public ResponseEntity<Object> savePaymentKey(@RequestBody String requestPayload) throws JSONException {
		String key = null;
		String decKey = null;
		boolean disableAll = false;
		HashMap<String, Object> responseJson = new HashMap<>();
		HashMap<String, Object> paymentDetail = new HashMap<String, Object>();
		JSONObject obj = new JSONObject();
		boolean isDownGrade = false;
		obj = new JSONObject(requestPayload);
		key = obj.getString("key");
		// disableAll counts as set when the key is present with a non-null string value; it
		// suppresses the downgrade warnings.
		if (obj.has("disableAll")) {
			if (obj.getString("disableAll") != null) {
				disableAll = true;
			}
		}
		try {
			// A decrypt failure is logged and leaves decKey null, which is answered as an invalid
			// key.
			decKey = new KhufiaKari().decrypt(key);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

		}

		if (!PropertyValidator.isValid(decKey)) {
			responseJson.put("success", "false");
			responseJson.put("msg", "Unfortunately the key that you have entered is an invalid key");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
		}
		// Plain key layout: mode:userCount:expiry:duration, then optional guest count, ART flag
		// and customer key flag. Example: "paid-p:25:<epoch ms>:12:5:Yes" means mode paid-p, 25
		// users, 5 guests, ART on.
		String[] splitPaymentKey = decKey.split(":");
		String mode = splitPaymentKey[0];
		String userCount = splitPaymentKey[1];
		String expiry = splitPaymentKey[2];
		String duration = splitPaymentKey[3];
		String guestUserCountStr = null;
		long guestUserCount = 0;
		String enableArt = null;
		String customerProvidedBedrockKey = null;
		if (splitPaymentKey.length > 4) {
			guestUserCountStr = splitPaymentKey[4];
			guestUserCount = Long.parseLong(guestUserCountStr);
		}
		if (splitPaymentKey.length > 5) {
			enableArt = splitPaymentKey[5];
		}
		if (splitPaymentKey.length > 6) {
			customerProvidedBedrockKey = splitPaymentKey[6];
		}

		long currUsersCount = userService
				.findActiveUserByCompanyId(UserContextUtil.getUserContext().getCurrentCompanyId());
		long currGuestUsersCount = userService
				.findActiveGuestUserByCompanyId(UserContextUtil.getUserContext().getCurrentCompanyId());

		// Pending invitations count as users for the seat check.
		long invitaionCount = invitationRepository.findAll().size();
		long totalUsers = currUsersCount + invitaionCount;

		// Example: 20 active users and 6 invitations total 26, so a 25-user key is rejected with a
		// request for at least 26.
		if (totalUsers > Long.parseLong(userCount)) {

			responseJson.put("success", "false");
			responseJson.put("msg",
					"Your license users are less then your current users count, Please add license with more than or equal to "
							+ totalUsers + " users");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);

		}

		// Without a guest field the allowed guest count is 0, so any active guest rejects the key.
		if (currGuestUsersCount > guestUserCount) {
			responseJson.put("success", "false");
			responseJson.put("msg",
					"Your license guest users are less then your current guest users count, "
							+ "Please add license with more than or equal to " + currGuestUsersCount + " users");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
		}

		// Expiry is epoch milliseconds, compared with the current time.
		if (Long.parseLong(expiry) < new Date().getTime()) {
			responseJson.put("success", "false");
			responseJson.put("msg", "expired key");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
		}
		boolean samlLdapEnable = false;
		Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());

		PaymentPackageConfig paymentConfig = company.getPaymentPackageConfig();
		paymentDetail = checkLdapAndSamalConfig(company);
		if (paymentDetail.get("All") != null) {
			samlLdapEnable = (Boolean) paymentDetail.get("All");
		}

		// Downgrade warnings, each suppressed by disableAll: guests enabled but no guest seats;
		// ART on but the key has no ART field or says "no"; unrevoked API keys on a premium
		// company with a mode other than paid-p.
		if (guestUserCount <= 0 && !disableAll && company.isGuestEnabled()) {
			isDownGrade = true;
			responseJson.put("guestUserEnabledWarning", true);
		}

		if (!PropertyValidator.isValid(enableArt) && !disableAll && company.isEnableArt()) {
			isDownGrade = true;
			responseJson.put("enableArtWarning", true);
		} else if (PropertyValidator.isValid(enableArt)) {

			if (enableArt.equalsIgnoreCase("no") && !disableAll && company.isEnableArt()) {
				isDownGrade = true;
				responseJson.put("enableArtWarning", true);
			}
		}

		boolean apiKeysExist = userApiKeyRepository.existsByTenantAndRevoked(company.getTenant(), false);
		if (apiKeysExist && !disableAll && company.getIsPremium() && !"paid-p".equals(mode)) {

			isDownGrade = true;
			responseJson.put("enableApiWarning", true);

		}

		// From here the company is changed in memory; it is saved only when no downgrade was
		// found.
		if (guestUserCount > 0) {
			company.setGuestEnabled(true);
			company.setGuestUserCount(guestUserCount);
		} else {
			company.setGuestEnabled(false);
		}

		if (PropertyValidator.isValid(enableArt) && enableArt.equalsIgnoreCase("Yes")) {
			company.setArtExpiryDate(null);
			company.setEnableArt(true);
		} else
			company.setEnableArt(false);

		// Only "Yes", ignoring case, turns the customer key flag on; anything else, a missing
		// field included, turns it off.
		company.setCustomerProvidedBedrockKey("Yes".equalsIgnoreCase(customerProvidedBedrockKey));

		// paid-s on a premium company is a downgrade; the reply then carries the feature usage
		// and, when present, the package config.
		if (mode.equals("paid-s")) {
			if (!disableAll) {

				if (company.getIsPremium()) {
					isDownGrade = true;
					responseJson.put("paymentDetail", paymentDetail);
					if (PropertyValidator.isValid(paymentConfig)) {
						responseJson.put("paymentConfig", company.getPaymentPackageConfig());

					}
					responseJson.put("isPremiumWarning", true);
				}

			}

		}
		// For paid-s the package config gets setAllFalse, for paid-p setAllTrue; other modes leave
		// it as it is.
		if (mode.equals("paid-s")) {
			if (PropertyValidator.isValid(paymentConfig)) {
				paymentConfig.setAllFalse();
			}
		} else if (mode.equals("paid-p")) {
			if (PropertyValidator.isValid(paymentConfig)) {
				paymentConfig.setAllTrue();
			}

		}

		if (PropertyValidator.isValid(paymentConfig)) {
			company.setPaymentPackageConfig(paymentConfig);
		}

		// A downgrade returns the warnings with downgrade true; the in-memory changes above are
		// not saved.
		if (isDownGrade) {
			responseJson.put("downgrade", true);
			responseJson.put("success", "false");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);

		} else {
			// The encrypted key as sent is what the company stores.
			if (key != null) {
				company.setPaymentKey(key);
				companyRepository.save(company);
			} else {
				LOGGER.error("input key is null");
			}

		}

		// The decoded fields go back to the client; the optional ones only when present.
		responseJson.put("mode", mode);
		responseJson.put("userCount", userCount);
		responseJson.put("expiry", expiry);
		responseJson.put("duration", duration);
		responseJson.put("success", "true");
		if (PropertyValidator.isValid(guestUserCountStr)) {
			responseJson.put("guestUserCount", guestUserCount);

		}
		if (PropertyValidator.isValid(enableArt)) {
			responseJson.put("enableArt", enableArt);
		}
		if (PropertyValidator.isValid(customerProvidedBedrockKey)) {
			responseJson.put("customerProvidedBedrockKey", customerProvidedBedrockKey);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);

	}

	/**
	 * Reports whether any unarchived member of the current company has an MFA secret or forced
	 * MFA. An exception counts as true.
	 */
	private boolean isMFAEnabledForAnyCompanyUser() {

		try {
			Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
			List<User> allCompanyUsersUnArchived = new ArrayList<>();
			if (PropertyValidator.isValid(company.getId())) {
				allCompanyUsersUnArchived = userRepository
						.findByUserCompanies_Company_IdAndUserCompanies_isArchive(company.getId(), false);
			}
			for (User user : allCompanyUsersUnArchived) {
				if (user.getMfaCodeSec() != null || user.getforcedMFA()) {
					return true;
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return true;
		}
		return false;

	}

	@RequestMapping(value = "/updatePaymentPlan", method = RequestMethod.POST)
	public ResponseEntity<Object> updatePaymentPlan(@RequestBody Company company) {

		// Updates the plan through the payment service, mirrors package config and plan type into
		// the session company, and returns the reloaded company with 202. The session company must
		// have payment details.
		paymentService.updatePaymentPlan(company);
		UserContextUtil.getUserContext().getCurrentCompany()
				.setPaymentPackageConfig(company.getPaymentPackageConfig());
		UserContextUtil.getUserContext().getCurrentCompany().getPaymentDetails()
				.setPlanType(company.getPaymentDetails().getPlanType());
		return new ResponseEntity<Object>(
				companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompany().getId()),
				HttpStatus.ACCEPTED);
	}

    /**
     * Builds and streams a PDF invoice for one payment transaction. AI-token purchases and plan
     * payments fill different fields.
     */
    @RequestMapping(value="/downloadInvoice/{id}", method = RequestMethod.GET)
    public ResponseEntity<ByteArrayResource> downloadInvoice(@PathVariable("id") String id){
    	LOGGER.debug("download invoice step 1");
    	PaymentTransactions payment = paymentTransactionsRepository.findById(id);
    	LOGGER.debug(""+payment);
    	HashMap<String, Object> vars = new HashMap<>();
    	if(payment!=null && "AI_TOKENS".equalsIgnoreCase(payment.getPackageType())){
    		
			BigDecimal roundedChargedAmount = null;
			// Format "new" stores cents, so 1999 becomes 19.99; other formats divide by the
			// integer 100 in this branch.
			if(PropertyValidator.isValid(payment.getFormat()) && payment.getFormat().equals("new")){
				roundedChargedAmount = new BigDecimal(payment.getChargedAmount()/100.0).setScale(2, RoundingMode.HALF_UP);
			}else{
				roundedChargedAmount = new BigDecimal(payment.getChargedAmount()/100).setScale(2, RoundingMode.HALF_UP);
			}     	       
	     	float resultChargedAmount = roundedChargedAmount.floatValue();
	     	
	     	// Fixed rate for the template, shown in thousands: 2,500,000 tokens per dollar appear
	     	// as 2500.
	     	int tokensPerDollar = 2500000;
	     	
	     	BigDecimal roundedBasePrice = null;
	     	if(PropertyValidator.isValid(payment.getFormat()) && payment.getFormat().equals("new")){
	     		roundedBasePrice = new BigDecimal(payment.getPlanPrice()/100.0).setScale(2, RoundingMode.HALF_UP);
	     	}else{
	     		roundedBasePrice = new BigDecimal(payment.getPlanPrice()/100).setScale(2, RoundingMode.HALF_UP);
	     	}
	     	float resultBasePrice = roundedBasePrice.floatValue();
	     	
	     	// VAT is the charged amount minus the base price. Example: 24.00 charged on a 20.00
	     	// base gives 4.00.
	     	BigDecimal roundedVat = new BigDecimal(resultChargedAmount-resultBasePrice).setScale(2, RoundingMode.HALF_UP);
	     	float resultVat = roundedVat.floatValue();
			
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
			
			// generatedId must be numeric text, since it is parsed as a long.
			vars.put("invId", Long.parseLong(payment.getGeneratedId()));
			// Token counts are shown in thousands, so 5,000,000 tokens appear as 5000; a missing
			// count shows 0.
			vars.put("tokensAdded", payment.getTokens()!=null? payment.getTokens()/1000l : 0);
			vars.put("amountPaid", String.format("%.2f", resultChargedAmount));
			vars.put("purchaseDate", formatter.format(payment.getCreatedOn()));
			vars.put("name", payment.getBillingCompanyName());
			vars.put("email", payment.getEmail());
			vars.put("address", payment.getAddress());
			vars.put("country", payment.getCountry());
			vars.put("vat", String.format("%.2f", resultVat));
			vars.put("tokensPerDollar", tokensPerDollar/1000);
			vars.put("startDate", formatter.format(payment.getCreatedOn()));
			vars.put("vatNo", payment.getVatNo());
			Company company = companyRepository.findByTenant(payment.getTenant());
			vars.put("totalTokens", company.getPurchasedAITokens()/1000);
			
			// The token page link points at localhost and the server port, except when app.env is
			// "prod", where the company prefix and a fixed domain are used.
			String baseUrl = getHttpScheme()+"://localhost:"+env.getProperty("server.port");
			if(env.getProperty("app.env").equalsIgnoreCase("prod")) {
				baseUrl = company.getUrlPrefix()+".workspace.example";
			}
			vars.put("tokensURL", baseUrl+"/administration/ai-tokens");
			vars.put("packageType", payment.getPackageType());
			// The greeting uses the buyer's full name when an account with the payment address
			// exists, otherwise the billing company name.
			User purchaseUser = userRepository.findByEmail(payment.getEmail());
			
			if(purchaseUser != null && PropertyValidator.isValid(purchaseUser.getFullName())) {
				vars.put("fullName", purchaseUser.getFullName());			
			}else {
				vars.put("fullName", payment.getBillingCompanyName());	
			}
    	}else {
    		BigDecimal roundedplanPrice = null;
	     	BigDecimal roundedChargedAmount = null;
	       // Plan invoices: format "new" stores cents and divides by 100.0; other formats use the
	       // stored values as they are.
	       if(PropertyValidator.isValid(payment.getFormat()) && payment.getFormat().equals("new")){
	     		 roundedChargedAmount = new BigDecimal(payment.getChargedAmount()/100.0).setScale(2, RoundingMode.HALF_UP);
	       
	     		 roundedplanPrice = new BigDecimal(payment.getPlanPrice()/100.0).setScale(2, RoundingMode.HALF_UP);
	     	}else{
	     		
	     		roundedChargedAmount = new BigDecimal(payment.getChargedAmount()).setScale(2, RoundingMode.HALF_UP);
	     		
	     		roundedplanPrice = new BigDecimal(payment.getPlanPrice()).setScale(2, RoundingMode.HALF_UP);
	     	}
	     	float resultplanPrice = roundedplanPrice.floatValue();
	     	float resultChargedAmount = roundedChargedAmount.floatValue();
	     	BigDecimal roundedVat = new BigDecimal(resultChargedAmount-resultplanPrice).setScale(2, RoundingMode.HALF_UP);
	     	float resultVat = roundedVat.floatValue();
    		vars.put("invId", Long.parseLong(payment.getGeneratedId()));
    		vars.put("users", payment.getUsersCount());
    		vars.put("duration", payment.getDuration());
    		vars.put("planPrice", resultplanPrice);
    		vars.put("totalPrice", resultChargedAmount);
    		vars.put("vat", resultVat);
    		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
    		vars.put("startDate", formatter.format(payment.getCreatedOn()));
    		vars.put("endDate", formatter.format(payment.getEndDate()));
    		vars.put("name", payment.getBillingCompanyName());
    		vars.put("email", payment.getEmail());
    		vars.put("address", payment.getAddress());
    		vars.put("country", payment.getCountry());
    		LOGGER.debug("download invoice step 2");
    		// A missing VAT number is shown as a single space.
    		if(payment.getVatNo()!=null){
    			vars.put("vatNo", payment.getVatNo());
    		}else{
    			vars.put("vatNo", " ");
    		}
    		
    		Company company = companyRepository.findByTenant(payment.getTenant());
    		String baseUrl = getHttpScheme()+"://"+company.getUrlPrefix()+"."+env.getProperty("server.domain");
    		
    		if(env.getProperty("isLocalDeployment").equals("true")) {
    			baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
    		}
    		
			vars.put("paymentURL", baseUrl+"/administration#billing");
            // Same plan naming as cancelPayment: no package config gives Legacy, live chat gives
            // Premium, otherwise Basic.
            if(company.getPaymentPackageConfig() != null) {
            	if(company.getPaymentPackageConfig().getLiveChat())vars.put("planType", "Premium Cloud");
            	else vars.put("planType", "Basic Cloud");
            }
            else {
            	vars.put("planType", "Legacy");
            }
			
			// A duration of 1 reads "month", any other value "months".
			if(company.getDuration()==1) {
				vars.put("monthCount", "month");
			}else {
				vars.put("monthCount", "months");
			}
    	}

    	// The payment service writes the PDF and returns its path; the file is then read fully
    	// into memory.
    	String filePath = paymentService.createInvoice(vars);
    	LOGGER.debug("download invoice step 3");
    	
    	LOGGER.debug(""+filePath);
		try{
			File responsefile = new File(filePath);
			Path path = Paths.get(filePath);
	       	ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
	       	HttpHeaders headers = new HttpHeaders();
	       	// The caching headers stop browsers and proxies from keeping the invoice;
	       	// Content-Disposition makes it a download named after the file.
	       	headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
	       	headers.add("Pragma", "no-cache");
	       	headers.add("Expires", "0");
	       	headers.add("Content-Disposition", "attachment; filename=" + responsefile.getName());
	       	LOGGER.debug("download invoice step 4");
	       	return ResponseEntity.ok().headers(headers).contentLength(responsefile.length())
					.contentType(new MediaType("application", "pdf"))
					.body(resource);
			
		}catch(Exception e){
			// A read failure is logged and the reply has no body.
			LOGGER.error("Error downloading invoice :"+StringUtils.getTraceString(e));
		}
		return null;
	}

    /**
     * Copies billing fields from the request onto the company's payment details and saves. A
     * stored payment record and a retrievable Stripe customer are both needed; when either is
     * missing the dereference throws and the reply is 406 with an empty map.
     */
    @RequestMapping(value="/updateBillingDetails", method = RequestMethod.POST)
	public ResponseEntity<Object> updateBillingDetails(@RequestBody PaymentDetails paymentDetailsNew) {
		Stripe.apiKey = env.getProperty("stripe.apiKey");
		Stripe.overrideApiBase(env.getProperty("stripe.apiBase", Stripe.LIVE_API_BASE));
		PaymentDetails paymentDetails = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId()).getPaymentDetails();
		String customerId = null ;
		if(paymentDetails != null) {
			customerId = paymentDetails.getCustomerId();
		}
		Customer customer = null;
	
		Company company = null;
		try {
			
			if(customerId != null) { customer = Customer.retrieve(customerId); }
		   
			company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompany().getId());
			paymentDetails.setCustomerId(customer.getId());
			paymentDetails.setEmail(paymentDetailsNew.getEmail());
			paymentDetails.setAddress(paymentDetailsNew.getAddress());
			paymentDetails.setName(paymentDetailsNew.getName());
			paymentDetails.setCountry(paymentDetailsNew.getCountry());
			paymentDetails.setPostalCode(paymentDetailsNew.getPostalCode());
			paymentDetails.setVatCountry(new VatCountry(paymentDetailsNew.getVatCountryId()));
			paymentDetails.setCity(paymentDetailsNew.getCity());
			paymentDetails.setBillingCompanyName(paymentDetailsNew.getBillingCompanyName());
			paymentDetails.setVatNo(paymentDetailsNew.getVatNo());
			// Marks the company's payments as format "new", the cents-based format that
			// downloadInvoice reads.
			company.setPaymentFormat("new");
			// A plan price of 0 leaves the stored price; total price and VAT percent are always
			// replaced.
			if(paymentDetailsNew.getPlanPrice()!=0){
				company.setPlanPrice(paymentDetailsNew.getPlanPrice());
			}
			company.setTotalPrice(paymentDetailsNew.getTotalPrice());
			company.setVatPct(paymentDetailsNew.getVatPct());
			// The VAT country is first set as an id-only stub, then replaced by the stored country
			// when the id is valid.
			if(PropertyValidator.isValid(paymentDetailsNew.getVatCountryId())){
				VatCountry vatCountry = vatCountryRepository.findOne(paymentDetailsNew.getVatCountryId());
				paymentDetails.setVatCountry(vatCountry);
			}
			company.setPaymentDetails(paymentDetails);
			companyRepository.save(company);
		}catch( Exception e ) {
			LOGGER.error(StringUtils.getTraceString(e));
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			
			return new ResponseEntity<>(responseJson, HttpStatus.NOT_ACCEPTABLE);
		}
		return new ResponseEntity<>(company, HttpStatus.ACCEPTED);
	}

    @RequestMapping("/vatCountries")
	public List<VatCountry> getVatCountries(){
    	return  vatCountryRepository.findAll();
	}

    @RequestMapping("/paymentTransactions")
	public List<PaymentTransactions> getPaymentTransactions(){
    	
    	return paymentTransactionsRepository.findAll();
    }

	/**
	 * Merges a tenant that has several companies into the current one, for a single hard-coded
	 * tenant only. Tenant filtering is switched off for the run and switched back on in the
	 * finally block.
	 */
	@ResponseBody
	public ResponseEntity<Object> fixMultiCompanyForNordea(HttpServletResponse response){
    	
    	String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
    	String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		try {
			
			if(PropertyValidator.isValid(tenant) && tenant.equals("f0618643-98c3-417d-96fd-bf08a9ba6ac6")) {
				
				// Skip tenant for all db operations
				UserContextUtil.getUserContext().setSkipTenant(true);
				List<Company> companies = companyRepository.findAll();
				// A single company means there is nothing to merge.
				if(companies.size() == 1) {
					UserContextUtil.getUserContext().setSkipTenant(false);
					LOGGER.debug("Already single company : no need to fix anything");
					return new ResponseEntity("Already single company : no need to fix anything", HttpStatus.OK);
				}
				List<User> users = userRepository.findAll();// get all users
				LOGGER.debug("Total Users fetched : "+users.size());

	    		Set<String> userNames = new HashSet<String>();
	    		List<User> duplicatedUsers = new ArrayList<User>();
	    		for(User user: users) {
	    			// Users are keyed by lower-cased user name; the first user with each name is
	    			// kept and its first membership is pointed at the current company.
	    			if(!userNames.contains(user.getUserName().toLowerCase())) {
	    				
	    				userNames.add(user.getUserName().toLowerCase());
	    				// update his company
	    				if(PropertyValidator.isValid(user.getUserCompanies())) {
	    					user.getUserCompanies().get(0).setCompany(new Company(cid));
	    				}
	    			}else {
	    				
	    				// for duplicated user as well, delete their role access and team access.
	    				workSpaceAccessRoleRepository.deleteByUser(user);
	    				// Later duplicates lose their roles and group memberships and are deleted.
	    				customRepository.removeUserFromGroups(user.getId());
	    				LOGGER.debug("Identified as Duplicate : "+user.getUserName()); 
	    				duplicatedUsers.add(user);
	    				userRepository.delete(user);
	    			}
	    		}
	    		
	    		// The survivors are saved in one batch after the duplicates are dropped from the
	    		// list.
	    		users.removeAll(duplicatedUsers); // after removing duplicated users
	    		userRepository.save(users);
	    		LOGGER.debug("Total Users saved : "+users.size());

	    		// Every company other than the current one is deleted.
	    		for(Company company: companies) {
					if(!company.getId().equals(cid)) {
						companyRepository.delete(company);
						LOGGER.debug("Multiple company Issue : ");
						LOGGER.debug("Company Name : "+company.getName());
						LOGGER.debug("Company Tenant : "+company.getTenant());
					}
				}
				// All tokens are deleted and the client is redirected to sign-out, so sessions
				// start fresh after the merge.
				tokenRepository.deleteAll(); // delete all tokens
				LOGGER.debug("All Tokens deleted");
				response.sendRedirect("/signout");
				
				return null;
				
			}else {
				LOGGER.debug("Your tenant does not match.");
				return new ResponseEntity("Your tenant does not match.", HttpStatus.OK);
			}
			
		}catch(Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
		}finally {
			// The finally block runs on every exit, including the early single-company return.
			UserContextUtil.getUserContext().setSkipTenant(false);
		}
    	return null;
    }

    @RequestMapping(value = "/saveoauthconfig", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveOauth2Config(Oauth2Config oauth2Config) {

    	oauth2ConfigRepository.save(oauth2Config);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		responseJson.put("success", true);
		responseJson.put("oauth2Config", oauth2Config);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

    @SuppressWarnings("unchecked")
	private void sendMail(Map<String, Object> data, String subject, String template, String to) {

    	data.put("invitedByEmail", data.get("invitedByEmail"));
    	data.put("invitedByUrl", data.get("invitedByUrl"));
    	// The company name is added from the session company; the two puts above write back values
    	// already in the map.
    	data.put("companyName", UserContextUtil.getUserContext().getCurrentCompany().getName());
    	
    	mailSender.sendMail(to, subject, template, data, true);
	}

    /**
     * https when the redirect.from.http.server.port property is set to any value, http otherwise.
     * Invitation, login, billing and invoice links use it.
     */
    private String getHttpScheme()
	{
		if(env.getProperty("redirect.from.http.server.port") != null)
		{
			return "https";
		}
		else
			return "http";
	}

    /**
     * Returns a random UUID in its 36-character text form. Nothing is stored here;
     * postRecoveryCode stores the value it receives.
     */
    @RequestMapping(value = "/generateRecoveryCode", method = RequestMethod.GET)
    public String recoveryCode() {
      String code = "";
      try {
        UUID idOne = UUID.randomUUID();
        code = idOne + "";
      } catch (Exception ex) {
        LOGGER.error(StringUtils.getTraceString(ex));
      }
      return code;
    }

    /**
     * Replaces the acting user's recovery code with a new random UUID, saves it and refreshes the
     * session's update date. Returns an empty string on failure.
     */
    @RequestMapping(value = "/generate-update-recovery-code", method = RequestMethod.GET)
    public String generateUpdateRecoveryCode() {
        String code = "";
        try {
          UUID idOne = UUID.randomUUID();
          code = idOne + "";
          // strip a trailing '=' if present
          if(code.endsWith("=")) {
              code = code.substring(0, code.length() - 1);
          }
          User savedUser = userRepository.findById(UserContextUtil.getUserContext().getLoggedInUser().getId());
          savedUser.setrecoveryMFACode(code);
          savedUser.setreckeyUpdatedDate(new Date());
          UserContextUtil.getUserContext().getLoggedInUser().setreckeyUpdatedDate(new Date());
          userRepository.save(savedUser);
        } catch (Exception ex) {
          LOGGER.error(StringUtils.getTraceString(ex));
        }
        return code;
      }

    /**
     * Checks a code from an authenticator app against a secret sent by the client. The reply has
     * verify and, on a match, a fresh random recoveryKey; nothing is saved. Any failure gives an
     * empty map.
     */
    @RequestMapping(value = "/verifymfacode", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> verifyMFACode(@RequestBody String MFA) {
      HashMap<String, Object> response = new HashMap<String, Object>();
    try{
      Gson gson = new Gson();
      UUID idOne = UUID.randomUUID();
      TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {  };
      HashMap<String, Object> requestMap = gson.fromJson(MFA, T.getType());
      
      TwoFactorAuthUtil twoFactorAuthUtil = new TwoFactorAuthUtil();
      // The expected code is derived from the supplied secret by generateCurrentNumber and
      // compared as text.
      String mfaCode = twoFactorAuthUtil.generateCurrentNumber((String)requestMap.get("mfacodesec"));
      if(mfaCode.equals((String) requestMap.get("verifycode"))){
        response.put("verify",true);
        response.put("recoveryKey", idOne);
      }else{
        response.put("verify",false);
      }
       
    }
    catch(Exception e){
      
    }
    return new ResponseEntity<>(response, HttpStatus.OK);
  }

    @RequestMapping(value = "/reset/mfa/{userId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resetUserMFA(@PathVariable(value = "userId") String userId) {
      Map<String, Object> responseJson = new HashMap<String, Object>();
      try {
        User user = userRepository.findById(userId);
        if (PropertyValidator.isValid(user)) {
          // Clears a user's MFA secret, recovery code and pending-code flag and records the time;
          // forced MFA is left as stored.
          user.setRequireMFACode(false);
          user.setMfaCodeSec(null);
          user.setrecoveryMFACode(null);
          user.setreckeyUpdatedDate(new Date());
          userRepository.save(user);
          responseJson.put("success", true);
        } else {
          responseJson.put("success", false);
          responseJson.put("msg", "User not found.");
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
      } catch (Exception ex) {
        responseJson.put("error", true);
        LOGGER.error(StringUtils.getTraceString(ex));
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
      }
    }

	@RequestMapping(value = "/enableMFA", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableMFA(){
		String code = "";
		HashMap<String,String> qrAndScret = new HashMap<>();
		try {
			TwoFactorAuthUtil twoFactorAuthUtil = new TwoFactorAuthUtil();
			String userName = UserContextUtil.getUserContext().getUsername();
	    	if(PropertyValidator.isValid(userName)) {
	    		// Starts MFA setup with a new base32 secret, a QR image URL built from the session
	    		// user name and that secret, and a recovery code. Nothing is stored here. With no
	    		// user name the map is empty.
	    		String base32Secret = twoFactorAuthUtil.generateBase32Secret();
	    		
	    		UUID idOne = UUID.randomUUID();
	    		code = ""+idOne;
	    		qrAndScret.put("qr", twoFactorAuthUtil.qrImageUrl(userName,base32Secret));
	    		qrAndScret.put("secret", base32Secret);
	    		qrAndScret.put("recoveryCode", code);
	    		return new ResponseEntity<Object>(qrAndScret, HttpStatus.OK);
	    	}
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(qrAndScret, HttpStatus.OK);
	}

	@RequestMapping(value = "/disableMFA", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> disableMFA(@RequestBody HashMap<String,Object> user) {
		Map<String, Object> vars = new HashMap<String, Object>();
		String id = String.valueOf(user.get("id"));
		User saveduser = userRepository.findById(id);
		HashMap<String,Object> responseJson = new HashMap<>();
		// Allowed for the user themself, compared by user name, or for a session user whose
		// isAdmin flag is set; otherwise, or on failure, success is false.
		if(UserContextUtil.getUserContext().getLoggedInUser().getUserName().equals(saveduser.getUserName()) || UserContextUtil.getUserContext().getLoggedInUser().getIsAdmin()){
            try {
				saveduser.setMfaCodeSec(null);
				saveduser.setRequireMFACode(false);
				saveduser.setforcedMFA(false);
				saveduser.setrecoveryMFACode(null);
				saveduser.setMfaDisableDate(new Date());
				userRepository.save(saveduser);
				// When the target is the session user, compared by address, the session copy is
				// updated too, so the MFA prompt stops at once.
				if(saveduser.getEmail().equals(UserContextUtil.getUserContext().getLoggedInUser().getEmail())){
					UserContextUtil.getUserContext().getLoggedInUser().setMfaCodeSec(saveduser.getMfaCodeSec());
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(saveduser.isRequireMFACode());
					UserContextUtil.getUserContext().getLoggedInUser().setMfaDisableDate(new Date());
				}
				vars.put("createdDate", new Date());
				vars.put("email",saveduser.getEmail());
				// A notice goes to the user's address after the save.
				localMailSender.sendMail(saveduser.getEmail(),"Two-factor authentication disabled for your Acmeplan account", "mfaDisable", vars, true);
				responseJson.put("success", true);
				return new ResponseEntity<>(responseJson,HttpStatus.OK); 
            }catch(Exception e) {
            	LOGGER.error(StringUtils.getTraceString(e));
            }
        }
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.OK); 
	}

	/**
	 * Forwards an account closure request by mail to a fixed support address. The five values c-a
	 * to c-e become a to e in the template, with the reason, the acting user name and the company
	 * prefix. Nothing in the store changes.
	 */
	@RequestMapping(value="/closeAccount",method=RequestMethod.POST)
	public void closeAccount(@RequestBody String strData) {
		Map data = new Gson().fromJson(strData, Map.class);
		HashMap<String,Object> vars = new HashMap<>();
		vars.put("a", data.get("c-a"));
		vars.put("b", data.get("c-b"));
		vars.put("c", data.get("c-c"));
		vars.put("d", data.get("c-d"));
		vars.put("e", data.get("c-e"));
		vars.put("txt_reason", data.get("txt_reason"));
		vars.put("user", UserContextUtil.getUserContext().getLoggedInUser().getUserName());
		vars.put("urlPrefix",UserContextUtil.getUserContext().getCurrentCompany().getUrlPrefix());
		mailSender.sendMail("support@vendor.example", "close my Acmeplan Account", "closeAccountMailTemplate", vars, true);
	}

	/**
	 * Turns the group's unsaved LDAP entries into stored users and replaces their temporary keys
	 * in the group's user set with real ids. usersUnsaved holds a JSON object keyed by those
	 * temporary keys, each mapping to user fields.
	 */
	private void convertLdapUserToKendisGroupUser(Group group,HashMap<String,Object> response) {
		Gson gson = new Gson();
		Type T = new TypeToken<HashMap<String,HashMap<String,Object>>>() {}.getType();
		
		Map<String,HashMap<String,Object>> unsaved = gson.fromJson(group.getUsersUnsaved(), T);
		
		Set<String> ids = unsaved.keySet();
		List<User> users = new ArrayList<>();
		List<UserCompany> userCompanies = new ArrayList<>();
		// All new users share one membership list and one UserCompany object: active, not owner,
		// not admin, not archived, in the current company.
		UserCompany userCompany = new UserCompany();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		Company comp = companyRepository.findById(cid);
		userCompany.setCompany(comp);
		userCompany.setIsActive(true);
		userCompany.setIsOwner(false);
		userCompany.setIsAdmin(false);
		userCompany.setIsArchive(false);
		userCompanies.add(userCompany);
		if(!PropertyValidator.isValid(group.getUsers())) {
			group.setUsers(new HashSet<>());
		}
		HashSet<String >gps = new HashSet<>();
		gps.add(group.getId());
		for(String id:ids) {
			Map<String,Object> ldapUser = unsaved.get(id);
			// An existing user is matched by exact user name; it keeps its groups and gains this
			// group.
			User savedUser = userRepository.findByUserName((String)ldapUser.get("userName"));
			if(!PropertyValidator.isValid(savedUser)) {
				User user = new User(ldapUser);
				user.setUserCompanies(userCompanies);
				// New users get a random UUID as password and join this group plus any groups
				// listed in the entry.
				user.setPassword(UUID.randomUUID().toString());
				Set<String >perUserGroups = new HashSet<>();
				perUserGroups.add(group.getId());
				if(PropertyValidator.isValid(user.getGroups())) {
					perUserGroups.addAll(user.getGroups());
				}
				// The guest change is made on the shared membership, which fits all new users
				// because the condition depends only on the group and company.
				if(group.isForGuestUsers()&& comp.isGuestEnabled()) {
					LOGGER.debug("setting user as guest");
					user.getUserCompanies().get(0).setIsGuest(true);
					user.setIsGuest(true);
				}
				user.setGroups(perUserGroups);
				users.add(user);
			} else {
				Set<String> existingGroups = new HashSet<>();
				if(PropertyValidator.isValid(savedUser.getGroups())) {
					existingGroups.addAll(savedUser.getGroups());
				}
				existingGroups.add(group.getId());
				savedUser.setGroups(existingGroups);
				users.add(savedUser);
			}
			// The temporary key is dropped from the group's user set; real ids are added after the
			// batch save.
			group.getUsers().remove(id);
		}
		// One batch save gives new users their ids, which are then added to the group.
		users = userRepository.save(users);
		for(User user:users) {
			group.getUsers().add(user.getId());
		}
		// The converted and updated users go to the response under groupLdapUsers.
		response.put("groupLdapUsers", users);
	}

	/**
	 * Reports whether any unarchived item uses the severity. The severity field's id is found
	 * first, then items are searched by that field. Example: field id f1 gives the path
	 * fields.f1.id. Without a severity field, or on error, the result is false.
	 */
	private boolean isAnySeverityLinked(String id) {
		boolean exists = false;
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("type").is("severity"));
			Fields svrField = mongoTemplate.findOne(query, Fields.class);
			if(PropertyValidator.isValid(svrField)) {
				query = new Query();
				query.addCriteria(Criteria.where("fields."+svrField.getId()+".id").is(id));
				// Items whose archive flag is missing or false count; only true excludes them.
				query.addCriteria(Criteria.where("archive").ne(true));
				exists = mongoTemplate.exists(query, BaseItem.class);
			}
		}catch (Exception e) {
			LOGGER.error("",e);
		}
		return exists;
	}

	@RequestMapping(value = "/non-kendis-users", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getNonkendisUsers(){
		/**
		 * 	Return list of non-kendis users for the current company
		*/
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		// Users with rowStatus 0 or -1 are listed, with no memberships, not archived, and in the
		// current tenant.
		List<Integer> rowStatuses = new ArrayList<Integer>();
		rowStatuses.add(0);
		rowStatuses.add(-1);
		List<User> users = userRepository.findByUserCompaniesAndArchiveAndTenantAndRowStatusIn(null,false,tenant,rowStatuses);
		return new ResponseEntity<Object>(users,HttpStatus.OK);
	}

	@RequestMapping(value = "/nonkendisuser/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> getNonkendisUser(@PathVariable("id") String uid){
		/**
		 * 	Return non kendis user for the selected user id 
		*/
		User user = userRepository.findOne(uid);
		return new ResponseEntity<Object>(user,HttpStatus.OK);
	}

	@RequestMapping(value = "save/nonkendisuser", method = RequestMethod.POST)
	public ResponseEntity<Object> saveNonkendisUser(@RequestBody User user){
		// For rowStatus 0 the full name is rebuilt as first name, a space and last name; other
		// statuses keep the sent full name.
		if(user.getRowStatus() == 0) {
			user.setFullName(user.getFirstName()+" "+user.getLastName());
		}
		user = userRepository.save(user);
		return new ResponseEntity<Object>(user,HttpStatus.OK);
	}

	/**
	 * Creates a user API key for the session user. The plain key appears only in this reply; the
	 * stored record is what createUserAPIKey built. Invalid input or a null record answers 400, an
	 * exception 500.
	 */
	@RequestMapping("/create/apikey")
	@ResponseBody
	public ResponseEntity<Object> createUserApiKey(@RequestBody Map<String, Object> params) {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			if(!validateApiInput(params.get("apiLabel"),params.get("expiresAt"))) {
				responseJson.put("success", false);
				responseJson.put("error", "Invalid input, please try again.");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			SecureUser secureUser = ((SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			String apiKey = apiService.generateAPIKey();
			String userApiKeyLabel = String.valueOf(params.get("apiLabel"));
			// The expiry date is moved to the end of that day, and the span in days from now is
			// kept so regeneration can reuse it.
			Date expiresAt = KendisUtils.convertStringToDayEndDate((String)params.get("expiresAt"));
			int expiryDateSpan = KendisUtils.calculateDaysDifference(expiresAt);
			UserApiKey userApiKey = apiService.createUserAPIKey(loggedInUser,apiKey,userApiKeyLabel,expiresAt,expiryDateSpan);
			if(!PropertyValidator.isValid(userApiKey)) {
				responseJson.put("success", false);
				responseJson.put("error", "Failed to create user api key");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			// The record is saved here, after the service returned it.
			UserApiKey savedUserApiKey = userApiKeyRepository.save(userApiKey);
			responseJson.put("apiKey", apiKey);
			responseJson.put("success", true);
			responseJson.put("userApiKey", savedUserApiKey);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		responseJson.put("success", false);
		responseJson.put("error", "Failed to create user api key");
		return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);

	}

	/**
	 * Both values must be present; the expiry, moved to the end of its day, must pass the
	 * service's date check.
	 */
	private boolean validateApiInput(Object idOrKey,Object expiresAtObj) {
		if(!(PropertyValidator.isValid(idOrKey) && PropertyValidator.isValid(expiresAtObj))) {
			return false;
		}
		Date expiresAt =  KendisUtils.convertStringToDayEndDate(String.valueOf(expiresAtObj));
		return apiService.isValidExpireDate(expiresAt);
	}

	/**
	 * Handles UPDATE, REGENERATE and REVOKE, case-insensitively, on one API key. Revoked keys
	 * cannot be changed.
	 */
	@RequestMapping("{action}/apikey")
	public ResponseEntity<Object> updateUserApiKey(@PathVariable(name = "action") String action,@RequestBody Map<String, Object> params) {
		Map<String, Object> responseJson = new HashMap<>();
		List<String> actions = Arrays.asList("UPDATE","REGENERATE","REVOKE");
		try {
			boolean isValid = actions.contains(action.toUpperCase());
			if(!isValid) {
				responseJson.put("success", false);
				responseJson.put("error", "Invalid action, valid actions are: " + actions);
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
            // Only UPDATE validates input, using the key id and the new expiry.
            if("UPDATE".equalsIgnoreCase(action) && !validateApiInput(params.get("id"),params.get("expiresAt"))) {
				responseJson.put("success", false);
				responseJson.put("error", "Invalid input");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			String id = String.valueOf(params.get("id"));
			UserApiKey userApiKey = userApiKeyRepository.findById(id);
			if(!PropertyValidator.isValid(userApiKey)) {
				responseJson.put("success", false);
				responseJson.put("error", "Invalid User api key ID");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			if(userApiKey.isRevoked()) {
				responseJson.put("success", false);
				responseJson.put("error", "Cannot update a revoked API key");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			// REGENERATE stores the hash of a new key and a new expiry computed from the stored
			// span; the plain key is returned once.
			if("REGENERATE".equalsIgnoreCase(action)) {
				String apiKey = apiService.generateAPIKey();
				userApiKey.setApiKey(apiService.hashApiKey(apiKey));
				Date expiresAt = apiService.calculateNextExpiresAt(userApiKey.getExpiryDateSpan());
				userApiKey.setExpiresAt(expiresAt);
				responseJson.put("apiKey", apiKey);
			}
			// UPDATE sets a new end-of-day expiry and recomputes the span from it.
			if("UPDATE".equalsIgnoreCase(action)) {
				Date expiresAt = KendisUtils.convertStringToDayEndDate(String.valueOf(params.get("expiresAt")));
				int expiryDateSpan = KendisUtils.calculateDaysDifference(expiresAt);
				userApiKey.setExpiresAt(expiresAt);
				userApiKey.setExpiryDateSpan(expiryDateSpan);
			}
			if("REVOKE".equalsIgnoreCase(action)) {
				userApiKey.setRevoked(true);
			}
			// One save covers whichever action ran.
			userApiKeyRepository.save(userApiKey);
			responseJson.put("success", true);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		// The failure message names the action as sent in the path.
		responseJson.put("success", false);
		responseJson.put("error", "Failed to " + action + " user api key");
		return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);

	}
}
