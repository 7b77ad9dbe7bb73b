package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.init.TFSOauth2Filter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.PasswordHistory;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
public class RestController {

	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(RestController.class);

	@Autowired
	private ServerCacheRepository serverCacheRepository;
	@Autowired
	UserRepository userRepository;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private PasswordEncoder passwordEncoder;

		@RequestMapping(value = "/verify/userPassword", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> verifyUserPassword(@RequestBody Map<String, String> request) {
		String userId = request.get("id");
		String password = request.get("password");
		Map<String, Object> responseJson = new HashMap<>();
		try {
			User user = userRepository.findById(userId);
			if (PropertyValidator.isValid(user)) {
				boolean result = passwordEncoder.matches(password,user.getPassword());
				if (result) {
					responseJson.put("success", true);
				} else {
					responseJson.put("success", false);
					responseJson.put("msg", "Password does not match");
				}
			}
		} catch (Exception ex) {
			responseJson.put("error", true);
			return new ResponseEntity(responseJson, HttpStatus.UNAUTHORIZED);
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}
	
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
				List<User> duplicate = userRepository.findByIdNotInAndEmailInOrUserNameIn(ids,emails, unames);
				if (PropertyValidator.isValid(duplicate)) {
					data.put("msg", "Email already exits");
					return new ResponseEntity(data, HttpStatus.OK);
				}
				if (!user.hasValidEmail()) {
					data.put("msg", "Invalid email");
					return new ResponseEntity(data, HttpStatus.OK);
				}
				savedUser.setEmail(user.getEmail());
				if (UserContextUtil.getUserContext().getldapUser() == null) {
					savedUser.setUserName(user.getEmail());
				}
			}
			if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().length() < 46
					&& !user.getPassword().equalsIgnoreCase(user.getEmail())) {
				boolean result = passwordEncoder.matches(user.getOldPassword(), savedUser.getPassword());
				Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
				if (!result) {
					data.put("msg", "Wrong Old Password");
					return new ResponseEntity(data, HttpStatus.OK);
				}
				if (PropertyValidator.isValid(company.getSecurityPolicy())) {
					if (!PropertyValidator.isValid(savedUser.getPasswordHistory())) {
						List<PasswordHistory> psshistList = new ArrayList<>();
						psshistList.add(new PasswordHistory(savedUser.getPassword(), new Date()));
						savedUser.setPasswordHistory(psshistList);
					}
					if (company.getSecurityPolicy().isEnablePasswordHistory()) {
						for (PasswordHistory ph : savedUser.getPasswordHistory()) {
							boolean isPassInHistory = passwordEncoder.matches(user.getPassword(), ph.getPassword());
							if (isPassInHistory) {
								data.put("msg", "You cannot change with previously used password");
								return new ResponseEntity(data, HttpStatus.OK);
							}
						}
					}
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

			BasicDBObject atlassianHostDomainUserObjQuery = new BasicDBObject();
			atlassianHostDomainUserObjQuery.put("kendisUserId", oldUserName);

			DBObject atlassianHostDomainUserObj = new BasicDBObject();

			DBCursor cursor = mongoTemplate.getCollection("atlassianHostDomainUser")
					.find(atlassianHostDomainUserObjQuery);
			if (cursor.hasNext()) {
				atlassianHostDomainUserObj = cursor.next();
				atlassianHostDomainUserObj.put("kendisUserId", user.getUserName());
				mongoTemplate.getCollection("atlassianHostDomainUser").update(atlassianHostDomainUserObjQuery,
						atlassianHostDomainUserObj);
			}

			savedUser = userRepository.save(savedUser);

			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

			User logged = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			if (logged.getId().equals(savedUser.getId())) {
				secureUser.getUserContextDTO().getContextMap().put("user", savedUser);
			}

			data = getUserWithData(savedUser);
			data.put("isUserNameUpdated", isUserNameUpdated);
			data.put("isPasswordLarge", isPasswordLarge);
			data.put("isPasswordsame", isPasswordsame);
		} catch (Exception e) {
			LOGGER.error("updateUserAlmAccount", e);
		}
		return new ResponseEntity(data, HttpStatus.OK);
	}


	@RequestMapping(value = "alm/oAuth/generateToken", method = RequestMethod.GET)
	@ResponseBody
	public void getAlmAuthToken(HttpServletRequest request, HttpServletResponse response) {
		String error = request.getParameter("error");
		String serverCacheKey = request.getParameter("state");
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
		boolean isProfile = PropertyValidator.isValid(kv.get("isProfile")) ? (boolean) kv.get("isProfile") : false;
		String almAccountId = (String) kv.get("almAccountId");
		String userId = (String) kv.get("userId");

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
				if (baseUrl.contains("?")) {
					redirectPath = baseUrl + "&" + appendQuery + baseUrlHash;
				} else {
					redirectPath = baseUrl + "?" + appendQuery + baseUrlHash;
				}

			} else {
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

			if (!PropertyValidator.isValid(clientSecret)) {
				AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
				if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(almAccount.getAzureOAuthToken())) {
					clientSecret = almAccount.getSecretKey();
					oAuthCallbackUrl = almAccount.getAuthUrl();
				}
			}

			try {
				HttpClient httpClient = HttpClients.createMinimal();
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
					if (isProfile) {
						almAccount.setIsTaggedUser(true);
						almAccount.setAdminAlmAcc(false);
					}

					String result = tfsUtils.validateAzureDevopsUser(almAccount);
					String username = null;
					if (PropertyValidator.isValid(result)) {
						TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {
						};
						Map<String, String> tfsUser = new Gson().fromJson(result, type.getType());
						username = tfsUser.get("emailAddress");
					}

					List<String> organizations = tfsUtils.getOrganizationListFromTFSToken(almAccount);
					tfsUtils.cacheToken(jsonResponse, serverCache, username, organizations);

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

}
