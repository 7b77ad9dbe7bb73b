package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Customize;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ALMSyncServiceImpl;
import com.bradevan.safe.service.WebHookSyncServiceImpl;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
public class RestController {

	private static final Logger LOGGERHEALTH = LoggerFactory.getLogger("health");

	@Autowired
	UserRepository userRepository;

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private Environment env;

	@Autowired
	private CompanyRepository companyRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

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
			almerr.setHttpErrorCode(400);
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
						jql += " AND project = " + projectId;
					}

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
		almerr.setHttpErrorCode(400);
		return new ResponseEntity(almerr,
				HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/projectsAndLinks/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectAndLinkTypes(
			@PathVariable("almAccId") String almAccId) {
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
		almerr.setHttpErrorCode(400);
		return new ResponseEntity(almerr,
				HttpStatus.BAD_REQUEST);
	}
	
	@RequestMapping(value = "/alm/{almAccId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraUsers(
			@PathVariable("almAccId") String almAccId, @RequestBody String param) {
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid request payload. Refer to the REST API (/rest/api/3/search/jql) documentation and try again. ");
		almerr.setHttpErrorCode(400);
		return new ResponseEntity(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/app/version")
	public String getAppVersion() {
		return SystemUtil.getAppVersion();
	}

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

	@RequestMapping(value = "/app/health")
	public @ResponseBody ResponseEntity<Object>  getReplicaState1(HttpServletRequest request) {
		boolean healthy = false;
		try{
			long startTime = System.currentTimeMillis();
			long threadId = Thread.currentThread().getId();

			LOGGERHEALTH.info("health check test thread Id:"+threadId+" Node Id:"+SystemUtil.getReplicaState());
			boolean elb = "true".equals(request.getParameter("elb"));

			Object result = mongoTemplate.getDb().getStats().get("ok");
			if (result.equals(1.0) || result.equals(1)){
				healthy = true;
				if(elb){
					//if this hit comes from ELB then only update
					//the last active
					WebHookSyncServiceImpl.elbLastActive = System.currentTimeMillis();
				}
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
		if(UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null) {
			return  UserContextUtil.getUserContext().getLoggedInUser().getUserName();
		}
		else return null;
	}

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
				for(UserCompany userCompany : userCompanies){
					if(userCompany.getCompany().getId().equals(cid)){
						userCompany.getCompany().setCustomization(customize);
					}
				}
			}
		} catch (Exception e) {
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}
}
