package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumFeature;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.ApiToken;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Customize;
import com.bradevan.safe.persistence.entity.MailConfig;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ApiTokenRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.service.LDAPService;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/admin")
@org.springframework.web.bind.annotation.RestController
public class AdminController {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

	@Autowired
	private ConfigRepository configRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private SAMLConfigRepository samlConfigRepository;

	@Autowired
	private ApiTokenRepository apiTokenRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private UserApiKeyRepository userApiKeyRepository;

	@RequestMapping(value = { "/check/premiumfeatures" })
	@ResponseBody
	public ResponseEntity<Object> checkSamlAndLdap(@RequestBody Map map) {
		Company company = UserContextUtil.getUserContext().getCurrentCompany();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SAMLConfig samlconfig = samlConfigRepository.findByTenant(company.getTenant());
		if (samlconfig != null) {
			responseJson.put("saml", true);
		} else {
			responseJson.put("saml", false);
		}
		Config config = configRepository.findAll().get(0);
		if (config.checkDefaultLDAP()) {
			responseJson.put("ldap", false);
		} else {
			responseJson.put("ldap", true);
		}
		List<AlmAccount> AlmAccounts = almAccountRepository.findAll();
		responseJson.put("auth", false);
		for (AlmAccount alm : AlmAccounts) {
			if ((alm.getJiraAuthType() != null) && alm.getJiraAuthType().name().equalsIgnoreCase("Auth")) {
				responseJson.put("auth", true);
				break;
			}
		}

		boolean apiCreated = userApiKeyRepository.existsByTenantAndRevoked(company.getTenant(), false);
		responseJson.put("api", apiCreated);

		responseJson.put("okta", false);
		List<ApiToken> apiTokenList = apiTokenRepository.findAll();
		if (!apiTokenList.isEmpty()) {
			for (ApiToken apiToken : apiTokenList) {
				if (apiToken.getProvider().equalsIgnoreCase("Okta")) {
					responseJson.put("okta", true);
				}
			}
		}
		Company oldCompany = companyRepository.findById(company.getId());
		responseJson.put("security", false);
		if (oldCompany.getSecurityPolicy() != null) {
			responseJson.put("security", true);
		}
		responseJson.put("art", oldCompany.isEnableArt());

		responseJson.put("solutionBoard", false);
		List<SolutionBoard> solutionBoardList = solutionBoardRepository.findAll();
		if (solutionBoardList.size() > 0) {
			responseJson.put("solutionBoard", true);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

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

			if (samlConfig.isAddkeystore() && PropertyValidator.isValid(samlConfig.getKeyStoreFileId())) {
				samlconf.setKeyStoreFileId(samlConfig.getKeyStoreFileId());
			} else if (!samlConfig.isAddkeystore()) {
				samlconf.setKeyStoreFileId("");
			}
			try {
				if (PropertyValidator.isValid(samlconf.getSignKeyStoreId())) {
					InputStream inputStream = MongoSyncUtils.retrieveStreamDataById(samlconf.getKeyStoreFileId(), mongoConfig);
					KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
					ks.load(inputStream, samlconf.getSingKeyPass().toCharArray());
					if (!ks.containsAlias(samlconf.getSignKeyAlias())) {
						Enumeration<String> aliasEnum = ks.aliases();
						List<String> aliasList = new ArrayList<String>();
						while (aliasEnum.hasMoreElements()) {
							String vlaue = (String) aliasEnum.nextElement();
							aliasList.add(vlaue);
						}
						error = "Alias doesn't match. Please enter the correct Alias: " + Arrays.toString(aliasList.toArray());
						LOGGER.error(error);
						responseJson.put("error", error);
						return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
					}
				}

			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				responseJson.put("error", e.getMessage());
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
			SAMLConfig savedSamlConfig = samlConfigRepository.save(samlconf);

			if (PropertyValidator.isValid(error)) {
				responseJson.put("errorMessage", error);
			}
			responseJson.put("samlConfig", savedSamlConfig);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		return null;

	}
	@Autowired
	private AlmAccountRepository almAccountRepository;

	@RequestMapping(value = { "/user-prompt-{checked}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> updateUserAlmPrompts(@PathVariable("checked") String checked) {
		Company companyFetch = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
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
		SAMLConfig samlconfig = samlConfigRepository.findByTenant(company.getTenant());
		if (samlconfig != null) {
			samlConfigRepository.delete(samlconfig);
			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = { "/reset/premiumfeatures" })
	@ResponseBody
	public ResponseEntity<Object> resetPremiumFeatures(@RequestBody String reqBody) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> body = g.fromJson(reqBody, T.getType());

		String companyString = (String) body.get("company");
		String userString = (String) body.get("user");
		ObjectMapper map = new ObjectMapper();
		Company company = null;
		try {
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

		return new ResponseEntity<Object>(responseSamlJson, HttpStatus.OK);
	}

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
				if (apiToken.getProvider().equalsIgnoreCase("Okta")) {
					apiTokenRepository.delete(apiToken);
					response.put("success", true);
				}
			}
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@Autowired
	@Qualifier("LDAPServiceImpl")
	private LDAPService ldapService;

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
		if ((!PropertyValidator.isValid(configType)) || (!configType.equals("security"))) {
			_comp.setSecurityPolicy(null);
		}
		responseJson.put("features", EnumFeature.getAllValuesList(false));
		responseJson.put("orgFeatures", EnumFeature.getAllValuesList(true));
		responseJson.put("company", _comp);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/toggle/feature", method = RequestMethod.POST)
	public HashMap<String, Object> toggleFeature(@RequestBody HashMap<String, Object> data) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			if (PropertyValidator.isValid(data.get("key")) && PropertyValidator.isValid(data.get("value"))) {
				String key = (String) data.get("key");
				Boolean value = (Boolean) data.get("value");
				customRepository.updatePaymentPackageConfig(key, value);
			}
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			Company comp = companyRepository.findById(cid);
			PaymentPackageConfig paymentPackageConfig = comp.getPaymentPackageConfig();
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

}
