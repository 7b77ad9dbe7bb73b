package com.bradevan.safe.controller;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Customize;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.SecurityPolicy;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.PaymentService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
	private ConfigRepository configRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private UserService userService;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private InvitationRepository invitationRepository;

	@Autowired
	private SAMLConfigRepository samlConfigRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private PaymentService paymentService;

	@Autowired
	private UserApiKeyRepository userApiKeyRepository;

	@RequestMapping(value = "/titleupdate", method = RequestMethod.POST)
	public String updateTitle(@RequestBody Map<String, String> _title) {
		String response = null;
		String title = null;
		try {
			title = (String) _title.get("title");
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

	@RequestMapping("/passwordpolicy/save")
	public ResponseEntity<Object> saveSecurityPolicy(@RequestBody SecurityPolicy securityPolicy) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company = companyRepository.findOne(cid);
		if (PropertyValidator.isValid(company)) {
			if (company.getSecurityPolicy() != null && company.getSecurityPolicy().getExpirySetOn() != null) {
				securityPolicy.setExpirySetOn(company.getSecurityPolicy().getExpirySetOn());
			}
			if (PropertyValidator.isValid(company.getSecurityPolicy())) {
				if (company.getSecurityPolicy().getPasswordChangeDuration() != securityPolicy
						.getPasswordChangeDuration()) {
					securityPolicy.setExpirySetOn(new Date());
				}
			} else {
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
			company.setName(organizationName);
			companyRepository.save(company);
			responseJson.put("company", company);
			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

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
		return new ResponseEntity<Object>(KendisUtils.isCaptchaValid("YOUR_RECAPTCHA_SECRET", requestPayload),
				HttpStatus.OK);

	}

	private String[] decryptPaymentKey(String key) {
		String decKey = null;
		try {
			decKey = new KhufiaKari().decrypt(key);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return decKey.split(":");
	}

	private HashMap<String, Object> checkLdapAndSamalConfig(Company company) {

		HashMap<String, Object> paymentDetail = new HashMap<String, Object>();
		try {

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
		key = (String) obj.getString("key");
		if (obj.has("disableAll")) {
			if (obj.getString("disableAll") != null) {
				disableAll = true;
			}
		}
		try {
			decKey = new KhufiaKari().decrypt(key);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

		}

		if (!PropertyValidator.isValid(decKey)) {
			responseJson.put("success", "false");
			responseJson.put("msg", "Unfortunately the key that you have entered is an invalid key");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
		}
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

		long invitaionCount = invitationRepository.findAll().size();
		long totalUsers = currUsersCount + invitaionCount;

		if (totalUsers > Long.parseLong(userCount)) {

			responseJson.put("success", "false");
			responseJson.put("msg",
					"Your license users are less then your current users count, Please add license with more than or equal to "
							+ totalUsers + " users");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);

		}

		if (currGuestUsersCount > guestUserCount) {
			responseJson.put("success", "false");
			responseJson.put("msg",
					"Your license guest users are less then your current guest users count, "
							+ "Please add license with more than or equal to " + currGuestUsersCount + " users");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
		}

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

		company.setCustomerProvidedBedrockKey("Yes".equalsIgnoreCase(customerProvidedBedrockKey));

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

		if (isDownGrade) {
			responseJson.put("downgrade", true);
			responseJson.put("success", "false");
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);

		} else {
			if (key != null) {
				company.setPaymentKey(key);
				companyRepository.save(company);
			} else {
				LOGGER.error("input key is null");
			}

		}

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

		paymentService.updatePaymentPlan(company);
		UserContextUtil.getUserContext().getCurrentCompany()
				.setPaymentPackageConfig(company.getPaymentPackageConfig());
		UserContextUtil.getUserContext().getCurrentCompany().getPaymentDetails()
				.setPlanType(company.getPaymentDetails().getPlanType());
		return new ResponseEntity<Object>(
				companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompany().getId()),
				HttpStatus.ACCEPTED);
	}

}
