package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TwoFactorAuthUtil;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/admin")
@RestController
public class AdminController {
    
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private LocalMailSender localMailSender;
	
	
	@Autowired
	private LocalMailSender mailSender;
	
	@Autowired
	private CompanyRepository companyRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private UserApiKeyRepository userApiKeyRepository;
	
	@Autowired
	private APIService apiService;
	
	@RequestMapping(value = "/enableMFA", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> enableMFA(){
		String code = "";
		HashMap<String,String> qrAndScret = new HashMap<>();
		try {
			TwoFactorAuthUtil twoFactorAuthUtil = new TwoFactorAuthUtil();
			String userName = UserContextUtil.getUserContext().getUsername();
	    	if(PropertyValidator.isValid(userName)) {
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
		User saveduser = (User) userRepository.findById(id);
		HashMap<String,Object> responseJson = new HashMap<>();
		if(UserContextUtil.getUserContext().getLoggedInUser().getUserName().equals(saveduser.getUserName()) || UserContextUtil.getUserContext().getLoggedInUser().getIsAdmin()){
            try {
				saveduser.setMfaCodeSec(null);
				saveduser.setRequireMFACode(false);
				saveduser.setforcedMFA(false);
				saveduser.setrecoveryMFACode(null);
				saveduser.setMfaDisableDate(new Date());
				userRepository.save(saveduser);
				if(saveduser.getEmail().equals(UserContextUtil.getUserContext().getLoggedInUser().getEmail())){
					UserContextUtil.getUserContext().getLoggedInUser().setMfaCodeSec(saveduser.getMfaCodeSec());
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(saveduser.isRequireMFACode());
					UserContextUtil.getUserContext().getLoggedInUser().setMfaDisableDate(new Date());
				}
				vars.put("createdDate", new Date());
				vars.put("email",saveduser.getEmail());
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
	
	private void convertLdapUserToKendisGroupUser(Group group,HashMap<String,Object> response) {
		Gson gson = new Gson();
		Type T = new TypeToken<HashMap<String,HashMap<String,Object>>>() {}.getType();
		
		Map<String,HashMap<String,Object>> unsaved = gson.fromJson(group.getUsersUnsaved(), T);
		
		Set<String> ids = unsaved.keySet();
		List<User> users = new ArrayList<>();
		List<UserCompany> userCompanies = new ArrayList<>();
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
			User savedUser = userRepository.findByUserName((String)ldapUser.get("userName"));
			if(!PropertyValidator.isValid(savedUser)) {
				User user = new User(ldapUser);
				user.setUserCompanies(userCompanies);
				user.setPassword(UUID.randomUUID().toString());
				Set<String >perUserGroups = new HashSet<>();
				perUserGroups.add(group.getId());
				if(PropertyValidator.isValid(user.getGroups())) {
					perUserGroups.addAll(user.getGroups());
				}
				if(group.isForGuestUsers()&& comp.isGuestEnabled()) {
					LOGGER.debug("setting user as guest");
					user.getUserCompanies().get(0).setIsGuest(true);
					user.setIsGuest(true);
				}
				user.setGroups(perUserGroups);
				users.add(user);
			}
			group.getUsers().remove(id);
		}
		users = userRepository.save(users);
		for(User user:users) {
			group.getUsers().add(user.getId());
		}
		response.put("groupLdapUsers", users);
	}
	
	private boolean isAnySeverityLinked(String id) {
		boolean exists = false;
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("type").is("severity"));
			Fields svrField = mongoTemplate.findOne(query, Fields.class);
			if(PropertyValidator.isValid(svrField)) {
				query = new Query();
				query.addCriteria(Criteria.where("fields."+svrField.getId()+".id").is(id));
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
		if(user.getRowStatus() == 0) {
			user.setFullName(user.getFirstName()+" "+user.getLastName());
		}
		user = (User) userRepository.save(user);
		return new ResponseEntity<Object>(user,HttpStatus.OK);
	}
	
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
			Date expiresAt = KendisUtils.convertStringToDayEndDate((String)params.get("expiresAt"));
			int expiryDateSpan = KendisUtils.calculateDaysDifference(expiresAt);
			UserApiKey userApiKey = apiService.createUserAPIKey(loggedInUser,apiKey,userApiKeyLabel,expiresAt,expiryDateSpan);
			if(!PropertyValidator.isValid(userApiKey)) {
				responseJson.put("success", false);
				responseJson.put("error", "Failed to create user api key");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}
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
	
	private boolean validateApiInput(Object idOrKey,Object expiresAtObj) {
		if(!(PropertyValidator.isValid(idOrKey) && PropertyValidator.isValid(expiresAtObj))) {
			return false;
		}
		Date expiresAt =  KendisUtils.convertStringToDayEndDate(String.valueOf(expiresAtObj));
		return apiService.isValidExpireDate(expiresAt);
	}
	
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
			if("REGENERATE".equalsIgnoreCase(action)) {
				String apiKey = apiService.generateAPIKey();
				userApiKey.setApiKey(apiService.hashApiKey(apiKey));
				Date expiresAt = apiService.calculateNextExpiresAt(userApiKey.getExpiryDateSpan());
				userApiKey.setExpiresAt(expiresAt);
				responseJson.put("apiKey", apiKey);
			}
			if("UPDATE".equalsIgnoreCase(action)) {
				Date expiresAt = KendisUtils.convertStringToDayEndDate(String.valueOf(params.get("expiresAt")));
				int expiryDateSpan = KendisUtils.calculateDaysDifference(expiresAt);
				userApiKey.setExpiresAt(expiresAt);
				userApiKey.setExpiryDateSpan(expiryDateSpan);
			}
			if("REVOKE".equalsIgnoreCase(action)) {
				userApiKey.setRevoked(true);
			}
			userApiKeyRepository.save(userApiKey);
			responseJson.put("success", true);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		responseJson.put("success", false);
		responseJson.put("error", "Failed to " + action + " user api key");
		return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);

	}
	
}
