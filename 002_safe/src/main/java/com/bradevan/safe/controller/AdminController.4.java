package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.WebhookResponseVO;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin")
public class AdminController {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private ALMSyncService aLMSyncService;
    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;
    @Autowired
    private UserService userService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private WebHookSyncService webHookSyncService;

    @Autowired
    private Environment env;

    @Autowired
    private ServerCacheRepository serverCacheRepository;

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

        boolean nuAlmAccount=false;
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        String loggedInCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        serverCacheRepository.deleteByKey(loggedInCompanyId + "_OTK");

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
                LOGGER.error(StringUtils.getTraceString(ex));
            }
        }else if( PropertyValidator.isValid(almaccount.getJiraOauthToken())) {
            JiraOauthToken jiraOauthToken = almaccount.getJiraOauthToken();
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
                LOGGER.debug("[ALM-Save] OAuth1.0: privateKey missing. Loading token from DB.");
                AlmAccount editAlm = almAccountRepository.findOne(almaccount.getId());
                almaccount.setJiraOauthToken(editAlm.getJiraOauthToken());
                almaccount.setAuthUrl(null);
                almaccount.setClientId(null);
            } else if(!PropertyValidator.isValid(almaccount.getSecretKey()) && jiraOauthToken.isCloud()){
                LOGGER.debug("[ALM-Save] Cloud OAuth: secretKey missing. Loading token from DB.");
                AlmAccount editAlm = almAccountRepository.findOne(almaccount.getId());
                almaccount.setJiraOauthToken(editAlm.getJiraOauthToken());
                almaccount.setSecretKey(editAlm.getSecretKey());
            } else {
                LOGGER.debug("[ALM-Save] Token preserved from request. expiresAt={}", jiraOauthToken.getExpiresAt());
            }

        }else {
            try {
                AlmAccount editAlm = almAccountRepository.findOne(almaccount.getId());
                almaccount.setDependencyLinkTypes(editAlm.getDependencyLinkTypes());
                if ((!PropertyValidator.isValid(almaccount.getPassword())) && (!PropertyValidator.isValid(almaccount.getAzureOAuthToken()))) {
                    almaccount.setPassword(editAlm.getPassword());
                    EncDecUtility.decrypt(almaccount.getPassword());
                }
                if(PropertyValidator.isValid(almaccount.getAzureOAuthToken()) && !PropertyValidator.isValid(almaccount.getSecretKey())){
                    almaccount.setSecretKey(editAlm.getSecretKey());
                }
            }catch(Exception decryptException){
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

        if(!EncDecUtility.isKMSEncryption(almaccount.getPassword()) && !env.getProperty("isLocalDeployment").equals("true")) {
            try {
                almaccount.setPassword(EncDecUtility.encryptKMS(EncDecUtility.decrypt(almaccount.getPassword())));
            }catch(Exception exp){
                LOGGER.error(StringUtils.getTraceString(exp));
            }
        }

        boolean isNewJiraAcc = false;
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
        if (!almaccount.getType().equals("tfs")) {
            aLMSyncService.retrieveJiraFields(almaccount, null);
        }
        if (nuAlmAccount) {
            try {
                String webhookURL = webHookSyncService.createWebhook(almaccount.getWebhookURL(),alm);
                alm = almAccountRepository.save(alm);
                responseJson.put("webhook", (PropertyValidator.isValid(webhookURL) ? webhookURL : false ));
            } catch (Exception exp) {
                responseJson.put("webhook", false);
            }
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
        responseJson.put("almAccount",alm.copyWithoutPwd());
        userService.setOnboardingMeta("Connect_To_Jira",true);
        return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
    }

    @RequestMapping("/jira/cloud-id")
    public ResponseEntity<Object> fetchJiraCloudId(@RequestParam String siteUrl) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            URI uri = URI.create(siteUrl.replaceAll("/+$", ""));
            String host = uri.getHost();
            if (host == null || (!host.endsWith(".atlassian.net") && !host.endsWith(".jira.com"))) {
                responseJson.put("error", "Invalid Jira site URL. Only *.atlassian.net and *.jira.com domains are allowed.");
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                responseJson.put("error", "Only HTTPS URLs are allowed.");
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
            }
            String url = uri.toString() + "/_edge/tenant_info";
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(10000).build();
            try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                 CloseableHttpResponse httpResponse = client.execute(new HttpGet(url))) {
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String body = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
                    JsonObject json = new JsonParser().parse(body).getAsJsonObject();
                    JsonElement cloudIdEl = json.get("cloudId");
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
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "Invalid URL format.");
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("error", "Failed to fetch Cloud ID. Please verify the Jira URL and try again.");
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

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

        AlmAccount _alm = new AlmAccount();
        _alm.setId(id);
        List<AlmConfigurations> almConfigs = almConfigurationsRepository.findByAlmAccount(_alm);
        if (PropertyValidator.isValid(almConfigs)) {
            List<Session> sessions = sessionRepository.findSessionsByAlmConfigurationsIn(almConfigs);
           List<String> sessionsCount=new ArrayList<>();
            if (PropertyValidator.isValid(sessions)) {
                sessionsCount.add(new String());
                responseJson.put("sessions",sessionsCount);
            }
        }
        if(PropertyValidator.isValid(almaccount) && EncDecUtility.isKMSEncryption(almaccount.getPassword())){
            responseJson.put("isKms",true);
        }else{
            responseJson.put("isKms",false);
        }
        if (PropertyValidator.isValid(almaccount) && PropertyValidator.isValid(almaccount.getUrl()) && almaccount.getUrl().endsWith("atlassian.net") ){
            boolean isCloud = PropertyValidator.isValid(almaccount.getJiraOauthToken()) && almaccount.getJiraOauthToken().isCloud();
            if (isCloud && !PropertyValidator.isValid(almaccount.getWebhookId())) {
                responseJson.put("webhook", false);
            } else {
                try {
                    WebhookResponseVO webhookObj = webHookSyncService.checkJiraWebhookExist(id,almaccount, originURL);
                    if (PropertyValidator.isValid(webhookObj)) {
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

    @RequestMapping("/remove/almaccount")
    public void removeAlmAccount(@RequestBody AlmAccount almaccount) {
        almAccountRepository.delete(almaccount);
    }

    @RequestMapping("/usersCount")
    public int getUsersCount() {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        List<User> users = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, false);
        return users.size();
    }

    @RequestMapping("/all-users")
    @ResponseBody
    public ResponseEntity<Object> getAllUsers(HttpServletRequest request) {
        HashMap<String,Object> responseJson = new HashMap<String,Object>();
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        Query query = new Query();
        Sort sort = new Sort(Sort.Direction.ASC, "fullName");
        query.with(sort);
        query.addCriteria(Criteria.where("rowStatus").is(0));
        Criteria userCompanyCriteria = new Criteria().andOperator(Criteria.where("userCompanies").ne(null),
                Criteria.where("userCompanies.company.id").is(loggedinCompanyId));
        Criteria tenantCriteria = Criteria.where("tenant").is(tenant);
        query.addCriteria(Criteria.where("archive").is(false));
        Criteria criteria = new Criteria().orOperator(userCompanyCriteria, tenantCriteria);
        query.addCriteria(criteria);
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
}
