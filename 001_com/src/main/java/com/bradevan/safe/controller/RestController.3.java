package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.init.TFSOauth2Filter;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;

@org.springframework.web.bind.annotation.RestController
public class RestController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

	@Autowired
	private ServerCacheRepository serverCacheRepository;

	@Autowired
	UserRepository userRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private Environment env;

	@Autowired
	private TFSUtils tfsUtils;


	/**
	 * Handles the Entra ID OAuth callback: exchanges the authorization code for a token,
	 * caches the result and redirects back to the caller.
	 */
	@RequestMapping(value = "alm/entraId/generateToken", method = RequestMethod.GET)
	@ResponseBody
	public void getAlmEntraIdToken(HttpServletRequest request, HttpServletResponse response) {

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
		boolean isProfile = false;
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
				HttpPost post = new HttpPost("https://login.microsoftonline.com/"+directoryId+"/oauth2/v2.0/token");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("client_id", clientId));
				params.add(new BasicNameValuePair("client_secret", clientSecret));
				params.add(new BasicNameValuePair("grant_type", "authorization_code"));
				params.add(new BasicNameValuePair("code", code));
				params.add(new BasicNameValuePair("redirect_uri", oAuthCallbackUrl));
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
		User user = userRepository.findById(userId);
		boolean userJiraAuth = false;
		boolean useAzureAuth = false;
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

		if (!userJiraAuth && !useAzureAuth) {
			if (!EncDecUtility.isKMSEncryption(param.getAlmPassword()) && !env.getProperty("isLocalDeployment").equals("true")) {
				try {
					param.setAlmPassword(EncDecUtility.encryptKMS(EncDecUtility.decrypt(param.getAlmPassword())));
				} catch (Exception e) {
					LOGGER.error("Password/Token already encrypted");
				}
			}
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
			if (!PropertyValidator.isValid(user.getAlmCredentials())) {
				user.setAlmCredentials(new ArrayList<>());
			}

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

			SecureUser secureUser =
					(SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			if (loggeduser.getId().equals(user.getId())) {
				loggeduser.setAlmCredentials(user.getAlmCredentials());
			}
		} catch (Exception e) {
			LOGGER.error("updateUserAlmAccount", e);
		}

		return new ResponseEntity<>(user, HttpStatus.OK);
	}

}
