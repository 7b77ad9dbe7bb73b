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

    @Autowired
    private WebHookSyncService webHookSyncService;

    @Autowired
    private PaymentService paymentService;

    @Autowired
    BlackListUserDomainRepository blackListUserDomainRepository;

    @Autowired
    private Environment env;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    @Autowired
    private WorkSpaceTypeService workSpaceTypeService;

    @Autowired
    private ServerCacheRepository serverCacheRepository;

    @Autowired
    private UserApiKeyRepository userApiKeyRepository;

    @Autowired
    private APIService apiService;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    @Autowired
    private SolutionAreaRepository solutionAreaRepository;

    @Autowired
    private AITokensService aiTokensService;

    @Autowired
    private StrategicThemesPortfolioRepository strategicThemesPortfolioRepository;

    @RequestMapping(value = "/billing")
    @ResponseBody
    public ResponseEntity<Object> getGetBillingInfo() {
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        User userObject = userRepository.findOne(user.getId());
        UserCompany userCompany = (UserCompany)userObject.getUserCompanies().stream()
                .filter(uCompany -> uCompany.getCompany().getId().equals(UserContextUtil.getUserContext().getCurrentCompany().getId()))
                .findFirst().orElse(null);
        long daysLeft = 0;

        // -1: expired, -2: no expiry date set
        if (PropertyValidator.isValid(userCompany.getCompany().getExpiryDate())){
            long diff = userCompany.getCompany().getExpiryDate().getTime() - new Date().getTime();
            if (diff > 0) {
                daysLeft = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            }else {
                daysLeft = -1;
            }
        }else {
            daysLeft = -2;
        }
        userObject.setTrialDaysLeft(daysLeft);
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        responseJson.put("daysLeft",daysLeft);
        responseJson.put("expiryDate",PropertyValidator.isValid(userCompany.getCompany().getExpiryDate())
                ? userCompany.getCompany().getExpiryDate().getTime() : null);
        responseJson.put("nextPaymentDate",userCompany.getCompany().getNextPaymentDate().getTime());
        responseJson.put("userCount",userCompany.getCompany().getUserCount());
        responseJson.put("duration",userCompany.getCompany().getDuration());
        ResponseEntity<Object> response = new ResponseEntity<Object>(responseJson,HttpStatus.OK);
        return response;
    }

    @RequestMapping(value = "/tfsAuth", method = RequestMethod.POST)
    public TFSResponse tfsAuthentication(@RequestBody HashMap<String,Object> requestBody) {
        String url = (String)requestBody.get("url");
        String userName = (String)requestBody.get("userName");
        String password = (String)requestBody.get("password");
        String almId = (String)requestBody.get("almAccountId");
        String isProfileStr = (String)requestBody.get("isProfile");
        HashMap<String ,Object> oAuth = (HashMap<String ,Object>) requestBody.get("oauthToken");
        AzureOAuthToken oAuthToken = null;
        if (PropertyValidator.isValid(oAuth)) {
            oAuthToken = new AzureOAuthToken(oAuth);
        }
        boolean isProfile = PropertyValidator.isValid(isProfileStr) && isProfileStr.equals("true") ? true : false;

        if (isProfile) {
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
            if (PropertyValidator.isValid(almId)) {
                AlmAccount almAccount = almAccountRepository.findOne(almId);
                if (!PropertyValidator.isValid(password)) {
                    password = almAccount.getPassword();
                }
            }
        }
        boolean isTokenRefreshed = false;
        try {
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
        TFSResponse response = PropertyValidator.isValid(oAuthToken) ? tfsUtils.authenticateOAuthToken(oAuthToken) : tfsUtils.authenticate(url, userName, password, null);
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
            if (PropertyValidator.isValid(almId)) {
                AlmAccount almAccount = almAccountRepository.findOne(almId);
                password = almAccount.getPassword();
            }
        }
        return tfsUtils.authenticate(tfsURL, userName, password, oAuthToken);
    }

    @RequestMapping(value = "/updateRiskEnableFlag/{riskEnabled}")
    public Boolean updateRiskEnableFlag(@PathVariable("riskEnabled") Boolean riskEnabled) {
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        User userObject = userRepository.findOne(user.getId());
        UserCompany userCompany = (UserCompany) userObject.getUserCompanies().stream()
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

    @RequestMapping(value = "/ldapUsers")
    public List<LdapUser> getLdapUsers(@RequestBody String groupDn) {
        return ldapService.listUsers(groupDn);
    }

    @RequestMapping(value = "/groups")
    public Object[] getGroups() {
        Object[] objects = new Object[2];
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        List<Group> groups = groupRepository.findAll();
        List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByGroupIn(groups);
        for (int i = 0; i < groups.size(); i++) {
            for (WorkSpaceAccessRole accessRole : accessRoles) {
                Group group = groups.get(i);
                if (PropertyValidator.isValid(accessRole.getGroup()) && group.getId().equals(accessRole.getGroup().getId())) {
                    if (!PropertyValidator.isValid(group.getAccessRoles())) {
                        group.setAccessRoles(new ArrayList<>());
                    }
                    if (!group.getAccessRoles().contains(accessRole)) {
                        group.getAccessRoles().add(accessRole);
                    }
                }
            }
        }

        List<User> users = customRepository.findUnarchviedUsersByCompany(cid);
        for(int i = 0; i < users.size(); i++) {
            User user = users.get(i);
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
        Pageable pageable = new PageRequest(0, 10000);
        Page<Group> page = (Page<Group>)groupRepository.findAll(pageable);
        List<Group> groups = page.getContent();
        return groups;
    }

    @RequestMapping(value = "/userstolink")
    public List<User> getUsersToLink() {
        List<User> users = customRepository.findUnarchviedUsersByCompany(UserContextUtil.getUserContext().getCurrentCompanyId());
        return users;
    }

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
        if (PropertyValidator.isValid(superAdmins) && superAdmins.size() <= 1) {
            return null;
        } else {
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

}
