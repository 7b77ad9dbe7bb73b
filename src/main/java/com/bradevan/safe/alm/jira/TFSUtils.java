/*
 * Wraps REST calls to Azure DevOps (TFS) for a given AlmAccount: work items, projects, teams,
 * queries, service hooks, user entitlements and the caller's profile. Most request methods share
 * one path. They pick credentials from the logged-in user's stored ALM credentials for that
 * account, or fall back to the account's own. They refresh an expired OAuth token and save it to
 * the user profile or the account record, then build an Authorization header in getAccessToken and
 * send the call through TFSOauth2Filter. GET and PATCH paths throw BradevanJiraException on any
 * status but 200 or 201; the POST paths log failures and return null.
 */
package com.bradevan.safe.alm.jira;

import com.google.common.net.InternetDomainName;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.init.TFSOauth2Filter;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

/**
 * Rest Client Template
 * Server-to-server calls for TFS(Azure DevOps)
 */

@Component
public class TFSUtils {

	/**
	 * Reloads users so their stored ALM credentials and tokens are current, and saves users whose
	 * personal token was refreshed.
	 */
	@Autowired
	private UserRepository userRepository;

	/**
	 * Reloads an account by id for its OAuth app settings during refresh, and saves refreshed
	 * tokens on the account record.
	 */
	@Autowired
	AlmAccountRepository almAccountRepository;

	/**
	 * Saves the ServerCache entry whose JSON map cacheToken has just rewritten.
	 */
	@Autowired
	ServerCacheRepository serverCacheRepository;

	/** Azure DevOps profile, accounts and OAuth token host (setting azure.vssps.url). */
	@Value("${azure.vssps.url:https://app.vssps.visualstudio.com}")
	private String vsspsUrl;

	/** Microsoft Entra ID token host (setting azure.login.url). */
	@Value("${azure.login.url:https://login.microsoftonline.com}")
	private String loginUrl;

	/**
	 * Static, so the static lookup helpers and throwGenericTfsRequestException can log through it
	 * as well.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtil.class);

	/** Common Rest Utils used for all REST endpoints */

	public String getBaseUrl() {
		return "https://dev.azure.com/sample-org/";
	}

	/**
	 * Request methods append paths that already begin with a slash, such as /_apis/projects,
	 * directly to this value, so it holds the organization root that every relative path is
	 * resolved against.
	 */
	public String getAlmAccountBaseUrl(AlmAccount account) {
		if (PropertyValidator.isValid(account.getUrl())) {
			return account.getUrl();
		} else {
			return null;
		}
	}

	/**
	 * Appended by patchRequest and postRequest after ? or &, depending on whether the path already
	 * holds a query string; getUsers writes it into its own URL instead.
	 */
	private String apiVerson = "api-version=5.1";

	/**
	 * Builds the Authorization header value. A present token object gives a Bearer header from its
	 * access token; otherwise Basic auth is built from user name and password. Example: user ann
	 * with password p gives "ann:p", Base64 YW5uOnA=, so the header is "Basic YW5uOnA=". Token
	 * expiry is not checked here; callers refresh an expired token before calling.
	 */
	private String getAccessToken(String userName, String pass, AzureOAuthToken oAuthToken) throws Exception {
		String authorization = "";
		// Only the token object's presence is tested, so a token object with an empty access token
		// still selects Bearer.
		if (PropertyValidator.isValid(oAuthToken)) {
			String accessToken = oAuthToken.getAccessToken();
			authorization = "Bearer " + accessToken;
			LOGGER.debug("request by : Bearer token");
		} else {

			// Check for refresh token
			String refreshToken = null;
			if (PropertyValidator.isValid(refreshToken)) {
				Map<?, ?> tfsTokenMap = TFSOauth2Filter.getAccessToken("refresh_token", refreshToken);
				authorization = String.valueOf(tfsTokenMap.get("access_token"));
			} else if (PropertyValidator.isValid(userName) || PropertyValidator.isValid(pass)) {
				String encoding = "";
				try {
					// The stored password is tried through EncDecUtility.decrypt first; if that
					// throws, the value is used as it stands, so both encrypted and plain stored
					// passwords produce a header.
					encoding = userName + ":" + EncDecUtility.decrypt(pass);
				} catch (Exception exception) {
					encoding = userName + ":" + pass;
				}
				LOGGER.debug("request by : Basic auth");
				return "Basic " + new String(Base64.encode(encoding.getBytes()));
			} else {
				// With no user name and no password, fixed default credentials built into the code
				// take the same decrypt-then-encode route.
				userName = "<DEFAULT_ALM_USERNAME>";
				pass = "<DEFAULT_ALM_PASSWORD>";
				String encoding = "";
				try {
					encoding = userName + ":" + EncDecUtility.decrypt(pass);
				} catch (Exception exception) {
					encoding = userName + ":" + pass;
				}
				LOGGER.debug("request by : Basic auth");
				return "Basic " + new String(Base64.encode(encoding.getBytes()));
			}
		}
		return authorization;
	}

	/**
	 * Tests credentials by asking the organization at url for at most one project; the caller
	 * reads the status code of the returned response. Any exception, including one from building
	 * the header, is logged and gives null, so null means the call could not be made rather than
	 * that the server rejected the credentials.
	 */
	public TFSResponse authenticate(String url, String username, String password, AzureOAuthToken oAuthToken) {

		try {
			// url must be the organization root; $top=1 keeps the probe response to a single
			// project.
			url = url + "/_apis/projects?$top=1";
			TFSResponse tfsResponse = TFSOauth2Filter.executeGetRequest(url, getAccessToken(username, password, oAuthToken));
			tfsResponse.getContent();
			tfsResponse.getStatusCode();
			return tfsResponse;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Tests an OAuth token by fetching the token owner's own profile from the host in vsspsUrl,
	 * which needs no organization URL. Null user name and password mean a null token falls to the
	 * default Basic credentials in getAccessToken. Failures are logged and give null.
	 */
	public TFSResponse authenticateOAuthToken(AzureOAuthToken oAuthToken) {

		try {
			String url = vsspsUrl + "/_apis/profile/profiles/me";
			return TFSOauth2Filter.executeGetRequest(url, getAccessToken(null, null, oAuthToken));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Form-encodes a value for a query string, so spaces become + rather than %20: Sprint 1 gives
	 * Sprint+1. UTF-8 is a standard charset, so the UnsupportedEncodingException branch is not
	 * reached in practice.
	 */
	public String encodeValue(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex.getCause());
		}
	}

	/**
	 * Returns the logged-in user when their stored profile has credentials for this account, else
	 * null. The principal is cast to SecureUser with no check, so this needs an authenticated
	 * request with a SecureUser principal. The user is reloaded by id and its stored credentials
	 * are copied onto the session user before the search, so the answer reflects the saved
	 * profile.
	 */
	public User getProfileAlmUser(AlmAccount almAccount) {
		LOGGER.info("getProfileAlmUser -> Searching user using alm account: " + almAccount.getName());
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		User user = userRepository.findOne(loggedInUser.getId());
		// This overwrites the credential list on the session object itself, so later reads of that
		// object in the same session see the stored list.
		loggedInUser.setAlmCredentials(user.getAlmCredentials());
		if (PropertyValidator.isValid(loggedInUser.getAlmCredentials())) {
			for (AlmAccUser userCreds : loggedInUser.getAlmCredentials()) {
				if (almAccount.getId().equals(userCreds.getAlmAccId())) {
					LOGGER.info("getProfileAlmUser -> Alm account found in user profile, returning user.");
					return loggedInUser;
				}
			}
		}
		LOGGER.info("getProfileAlmUser -> Could not find alm account in user profile for alm: " + almAccount.getName());
		return null;
	}

	/**
	 * Switches the given account to a tagged user's personal credentials and returns the same, now
	 * changed, instance, or null when the user has no entry for it. isTaggedUser makes the request
	 * methods skip the security-context lookup. adminAlmAcc=false sends a refreshed token to a
	 * user profile rather than the account record. The owner id tells updateAlmAccUserAuthToken
	 * whose profile to save.
	 */
	public static AlmAccount getTaggedAlmUser(User taggedUser, AlmAccount almAccount) {
		if (PropertyValidator.isValid(taggedUser) && PropertyValidator.isValid(taggedUser.getAlmCredentials())) {
			LOGGER.info("getTaggedAlmUser -> Searching alm account from user profile for user: " + taggedUser.getUserName());
			for (AlmAccUser userCreds : taggedUser.getAlmCredentials()) {
				if (almAccount.getId().equals(userCreds.getAlmAccId())) {
					LOGGER.info("getTaggedAlmUser -> successfully found alm account in user profile.");
					almAccount.setUsername(userCreds.getAlmUsername());
					almAccount.setPassword(userCreds.getAlmPassword());
					almAccount.setAzureOAuthToken(userCreds.getAzureOAuthToken());
					almAccount.setIsTaggedUser(true);
					almAccount.setAdminAlmAcc(false);
					almAccount.setOAuthTokenOwnerUserId(taggedUser.getId());
					return almAccount;
				}
			}
		}
		LOGGER.info("getTaggedAlmUser -> Could not find alm account in user profile.");
		return null;
	}

	/**
	 * Same lookup as getTaggedAlmUser, but the passed account is left untouched and a new
	 * AlmAccount is returned with only the id, credentials and tagging fields set. refreshAlmToken
	 * and updateAlmAccount reload the account by id, so token refresh works from the id alone.
	 */
	public static AlmAccount getTaggedAlmUserCopyAlm(User taggedUser, AlmAccount almAccount) {
		if (PropertyValidator.isValid(taggedUser) && PropertyValidator.isValid(taggedUser.getAlmCredentials())) {
			LOGGER.info("getTaggedAlmUserCopyAlm -> Searching alm account from user profile for user: " + taggedUser.getUserName() + " and creating copy of alm.");
			for (AlmAccUser userCreds : taggedUser.getAlmCredentials()) {
				if (almAccount.getId().equals(userCreds.getAlmAccId())) {
					LOGGER.info("getTaggedAlmUserCopyAlm -> successfully found alm account in user profile.");
					AlmAccount almAccountCopy = new AlmAccount();
					almAccountCopy.setId(almAccount.getId());
					almAccountCopy.setUsername(userCreds.getAlmUsername());
					almAccountCopy.setPassword(userCreds.getAlmPassword());
					almAccountCopy.setAzureOAuthToken(userCreds.getAzureOAuthToken());
					almAccountCopy.setIsTaggedUser(true);
					almAccountCopy.setAdminAlmAcc(false);
					almAccountCopy.setOAuthTokenOwnerUserId(taggedUser.getId());
					return almAccountCopy;
				}
			}
		}
		LOGGER.info("getTaggedAlmUserCopyAlm -> Could not find alm account in user profile.");
		return null;
	}

	/**
	 * Finds the stored credential entry for an account id in a user's profile, or null. The
	 * precondition checks the passed object's credential list, but the loop then runs over a copy
	 * reloaded from the repository.
	 */
	public AlmAccUser getUserAlmCredntials(String almAccountId, User user) {

		if (PropertyValidator.isValid(almAccountId) && PropertyValidator.isValid(user) && PropertyValidator.isValid(user.getAlmCredentials())) {
			LOGGER.info("Finding user alm credentials for user: " + user.getUserName());
			// Reloading means the matched entry carries the token last saved by
			// updateAlmAccUserAuthToken rather than whatever the session copy holds; the passed
			// variable is reassigned, so the log lines below use the reloaded user.
			user = userRepository.findOne(user.getId());
			for (AlmAccUser userCreds : user.getAlmCredentials()) {
				if (almAccountId.equals(userCreds.getAlmAccId())) {
					LOGGER.info("Successfully found user alm credentials for user: " + user.getUserName());
					return userCreds;
				}
			}
		}
		LOGGER.info("Could not find user alm credentials for user: " + (PropertyValidator.isValid(user) ? user.getUserName() : "null"));
		return null;
	}

	/**
	 * Creates a work item with a PATCH whose URL names the type after $, e.g. itemType User Story
	 * gives /{projectId}/_apis/wit/workitems/$User%20Story. Returns null with no request when
	 * itemType is missing. The itemType key stays in the map, so the body also carries an add at
	 * /fields/System.WorkItemType. Failures surface as BradevanJiraException from patchRequest.
	 */
	public TFSResponse createItemInTFS(String projectId, HashMap<String, Object> fields, AlmAccount almAccount) {
		String workItemType = (String) fields.get("itemType");
		if (PropertyValidator.isValid(workItemType)) {
			try {
				String url = "/" + projectId + "/_apis/wit/workitems/$" + UriUtils.encode(workItemType, "UTF-8");
				String requestBody = constructRequestBodyForTFS(fields);
				return patchRequest(url, requestBody, almAccount);
			} catch (UnsupportedEncodingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				return null;
			}
		}
		return null;
	}

	/**
	 * Posts a service-hook subscription built by the caller; as with every postRequest call, a
	 * failed request comes back as null rather than an exception.
	 */
	public TFSResponse createWebhookInTFS(AlmAccount almAccount, JSONObject requestBody) {
		String url = "/_apis/hooks/subscriptions?api-version=5.0";
		return postRequest(url, requestBody.toString(), almAccount);

	}

	/**
	 * Updates a work item by id: constructRequestBodyForTFS turns the map into JSON Patch add
	 * operations, and patchRequest sends them and throws BradevanJiraException on failure. An
	 * empty or null map gives a null body.
	 */
	public TFSResponse updateItemInTFS(String tfsItemId, HashMap<String, Object> fields, AlmAccount almAccount) throws RuntimeException {
		// Construct the URL with the work item ID
		String url = "/_apis/wit/workitems/" + tfsItemId;

		// Construct the request body based on the updated fields
		String requestBody = constructRequestBodyForTFS(fields);
		return patchRequest(url, requestBody, almAccount);
	}

	/**
	 * Same credential choice, token refresh and error handling as getRequest, but url is used
	 * exactly as given: no base URL and no api-version are added, so url must be absolute. Returns
	 * the response body text, or null when almAccount is not valid.
	 */
	public String getRequestWithCompleteUrl(String url, AlmAccount almAccount) {

		if (PropertyValidator.isValid(almAccount)) {

			String userName = null;
			String password = null;
			AzureOAuthToken azureOAuthToken;
			boolean isTaggedUserAlm = false;
			String userInfo = "";
			boolean isAdminAlmAcc = almAccount.getAdminAlmAcc();
			if (!almAccount.getIsTaggedUser() && PropertyValidator.isValid(SecurityContextHolder.getContext().getAuthentication()) && PropertyValidator.isValid(SecurityContextHolder.getContext().getAuthentication().getPrincipal())
					&& SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {

				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
				userInfo = loggedInUser.getFullName();
				AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(), loggedInUser);

				if (PropertyValidator.isValid(almAccUser)) {
					userName = almAccUser.getAlmUsername();
					password = almAccUser.getAlmPassword();
					azureOAuthToken = almAccUser.getAzureOAuthToken();
					isTaggedUserAlm = true;
					isAdminAlmAcc = false;
				} else {
					userName = almAccount.getUsername();
					password = almAccount.getPassword();
					azureOAuthToken = almAccount.getAzureOAuthToken();
					isAdminAlmAcc = true;
				}
			} else {
				userInfo = "";
				userName = almAccount.getUsername();
				password = almAccount.getPassword();
				azureOAuthToken = almAccount.getAzureOAuthToken();
			};

			// Unlike getRequest, the account's base URL is not prefixed here.
			String exeUrl = url;
			LOGGER.debug("URL \t\t:: " + exeUrl);
			TFSResponse tfsResponse = null;
			try {
				if (PropertyValidator.isValid(azureOAuthToken) && isInValidToken(azureOAuthToken)) {
					LOGGER.info("Token is expired, refreshing token. Token will be saved in " + (isAdminAlmAcc ? "admin alm account." : "user alm credentials."));
					azureOAuthToken = refreshAlmToken(azureOAuthToken, almAccount.getId());
					if (!isAdminAlmAcc) {
						updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), almAccount.getOAuthTokenOwnerUserId());
					} else {
						updateAlmAccount(azureOAuthToken, almAccount.getId());
					}
				}

				tfsResponse = TFSOauth2Filter.executeGetRequest(exeUrl, getAccessToken(userName, password, azureOAuthToken));
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				if (e instanceof BradevanJiraException) {
					BradevanJiraException exception = (BradevanJiraException) e;
					throw new BradevanJiraException(exception.getCode(), exception.getMessage(), exception.getAlmError());
				}
				// throwGenericTfsRequestException always throws; with no response it reports
				// status 500.
				throwGenericTfsRequestException(exeUrl, null, "GET");
			}
			String response = null;
			if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
				LOGGER.debug(tfsResponse.toString());
			}
			// A GET has no request body, so the response body is recorded as both the request JSON
			// and the error JSON.
			if (tfsResponse.getStatusCode() != 200 && tfsResponse.getStatusCode() != 201) {
				LOGGER.error("Failed: executeTFSGETRequest " + tfsResponse.getStatusCode() + "\t\t" + url);
				AlmError almErr = new AlmError();
				almErr.setRequestJson(tfsResponse.getContent());
				almErr.setEndPoint(exeUrl);
				almErr.setUserName(userInfo);
				almErr.setIsTaggedUserAlm(isTaggedUserAlm);
				almErr.setHttpErrorCode(tfsResponse.getStatusCode());
				almErr.setErrorJson(tfsResponse.getContent());
				almErr.setReason(tfsResponse.getReason());

				throw new BradevanJiraException(tfsResponse.getStatusCode(), almErr.getErrorJson(), almErr);
			}
			response = tfsResponse.getContent();
			return response;
		}

		return null;
	}

	/**
	 * Sends an authenticated GET to the account's base URL plus url and returns the body text, or
	 * null when almAccount is not valid. Credentials are chosen in this order: for an untagged
	 * account with a SecureUser principal, that user's stored credentials for the account; failing
	 * those, the account's own. A tagged account, or a call with no SecureUser principal, uses the
	 * account's credentials directly.
	 */
	public String getRequest(String url, AlmAccount almAccount) {

		if (PropertyValidator.isValid(almAccount)) {

			String userName = null;
			String password = null;
			AzureOAuthToken azureOAuthToken;
			boolean isTaggedUserAlm = false;
			String userInfo = "";
			// Starts from the account's flag; only the security-context branch below overrides it,
			// so a tagged account keeps the false value set by getTaggedAlmUser.
			boolean isAdminAlmAcc = almAccount.getAdminAlmAcc();
			// The instanceof test lets calls without a SecureUser principal fall through to the
			// account's credentials instead of failing on the cast.
			if (!almAccount.getIsTaggedUser() && PropertyValidator.isValid(SecurityContextHolder.getContext().getAuthentication()) && PropertyValidator.isValid(SecurityContextHolder.getContext().getAuthentication().getPrincipal())
					&& SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof SecureUser) {

				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
				userInfo = loggedInUser.getFullName();
				AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(), loggedInUser);

				if (PropertyValidator.isValid(almAccUser)) {
					userName = almAccUser.getAlmUsername();
					password = almAccUser.getAlmPassword();
					azureOAuthToken = almAccUser.getAzureOAuthToken();
					// Personal credentials: the error record is marked accordingly, and a
					// refreshed token goes back to this user's profile rather than the account.
					isTaggedUserAlm = true;
					isAdminAlmAcc = false;
				} else {
					userName = almAccount.getUsername();
					password = almAccount.getPassword();
					azureOAuthToken = almAccount.getAzureOAuthToken();
					// The account's own credentials are in use, so a refreshed token is saved on
					// the account record through updateAlmAccount.
					isAdminAlmAcc = true;
				}
			} else {
				userInfo = "";
				userName = almAccount.getUsername();
				password = almAccount.getPassword();
				azureOAuthToken = almAccount.getAzureOAuthToken();
			};

			// Example: account URL U and url /_apis/projects give U/_apis/projects. No api-version
			// is added here, so callers needing one put it in url themselves.
			String exeUrl = getAlmAccountBaseUrl(almAccount) + url;
			LOGGER.debug("URL \t\t:: " + exeUrl);
			TFSResponse tfsResponse = null;
			try {
				// Refresh is decided from the stored expiry time alone, before the request is
				// sent; a token whose expiry is still ahead is sent as it is.
				if (PropertyValidator.isValid(azureOAuthToken) && isInValidToken(azureOAuthToken)) {
					LOGGER.info("Token is expired, refreshing token. Token will be saved in " + (isAdminAlmAcc ? "admin alm account." : "user alm credentials."));
					// refreshAlmToken writes the new values into the same token object and returns
					// it, so the credential entry or account that holds it already has them before
					// it is saved.
					azureOAuthToken = refreshAlmToken(azureOAuthToken, almAccount.getId());
					// Personal credentials save into the owner's profile (the tagged owner id, or
					// the logged-in user when that id is empty); account credentials save on the
					// account record.
					if (!isAdminAlmAcc) {
						updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), almAccount.getOAuthTokenOwnerUserId());
					} else {
						updateAlmAccount(azureOAuthToken, almAccount.getId());
					}
				}

				tfsResponse = TFSOauth2Filter.executeGetRequest(exeUrl, getAccessToken(userName, password, azureOAuthToken));
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				// BradevanJiraException is rethrown; any other failure is logged and reported as a 500.
				if (e instanceof BradevanJiraException) {
					BradevanJiraException exception = (BradevanJiraException) e;
					throw new BradevanJiraException(exception.getCode(), exception.getMessage(), exception.getAlmError());
				}
				throwGenericTfsRequestException(exeUrl, null, "GET");
			}
			String response = null;
			// The full response is logged only when the current user context has debug switched
			// on.
			if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
				LOGGER.debug(tfsResponse.toString());
			}
			// Only 200 and 201 count as success. Anything else becomes a BradevanJiraException
			// whose AlmError records the endpoint, the user and whether personal credentials were
			// used.
			if (tfsResponse.getStatusCode() != 200 && tfsResponse.getStatusCode() != 201) {
				LOGGER.error("Failed: executeTFSGETRequest " + tfsResponse.getStatusCode() + "\t\t" + url);
				AlmError almErr = new AlmError();
				almErr.setRequestJson(tfsResponse.getContent());
				almErr.setEndPoint(exeUrl);
				almErr.setUserName(userInfo);
				almErr.setIsTaggedUserAlm(isTaggedUserAlm);
				almErr.setHttpErrorCode(tfsResponse.getStatusCode());
				almErr.setErrorJson(tfsResponse.getContent());
				almErr.setReason(tfsResponse.getReason());

				throw new BradevanJiraException(tfsResponse.getStatusCode(), almErr.getErrorJson(), almErr);
			}
			response = tfsResponse.getContent();
			return response;
		}

		return null;
	}

	/**
	 * Sends a PATCH with a JSON Patch body to base URL + url + api-version and returns the
	 * response. Throws BradevanJiraException for any status but 200 or 201, or when the call
	 * itself fails. Unlike getRequest, an untagged account needs a SecureUser principal, since the
	 * cast is done without a check.
	 */
	public TFSResponse patchRequest(String url, String body, AlmAccount almAccount) {
		// Example: /_apis/wit/workitems/7 becomes /_apis/wit/workitems/7?api-version=5.1, while a
		// url already holding ?x=1 gets &api-version=5.1.
		String apiVersion = url.contains("?") ? "&" + apiVerson : "?" + apiVerson;
		String userInfo = "";
		String userName = null;
		String password = null;
		boolean isTaggedUserAlm = false;
		boolean isAdminAlmAcc = almAccount.getAdminAlmAcc();
		AzureOAuthToken azureOAuthToken;
		if (!almAccount.getIsTaggedUser()) {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			userInfo = loggedInUser.getFullName();
			AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(), loggedInUser);
			if (PropertyValidator.isValid(almAccUser)) {
				userName = almAccUser.getAlmUsername();
				password = almAccUser.getAlmPassword();
				azureOAuthToken = almAccUser.getAzureOAuthToken();
				isTaggedUserAlm = true;
				isAdminAlmAcc = false;
			} else {
				userName = almAccount.getUsername();
				password = almAccount.getPassword();
				azureOAuthToken = almAccount.getAzureOAuthToken();
				isAdminAlmAcc = true;
			}
		} else {
			userName = almAccount.getUsername();
			password = almAccount.getPassword();
			azureOAuthToken = almAccount.getAzureOAuthToken();
		};

		String exeUrl = getAlmAccountBaseUrl(almAccount) + url + apiVersion;
		TFSResponse tfsResponse = null;
		try {
			if (PropertyValidator.isValid(azureOAuthToken) && isInValidToken(azureOAuthToken)) {
				LOGGER.info("Token is expired, refreshing token. Token will be saved in " + (isAdminAlmAcc ? "admin alm account." : "user alm credentials."));
				azureOAuthToken = refreshAlmToken(azureOAuthToken, almAccount.getId());

				if (!isAdminAlmAcc) {
					updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), almAccount.getOAuthTokenOwnerUserId());
				} else {
					updateAlmAccount(azureOAuthToken, almAccount.getId());
				}
			}
			tfsResponse = TFSOauth2Filter.executePatchRequest(exeUrl, getAccessToken(userName, password, azureOAuthToken), body);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			if (e instanceof BradevanJiraException) {
				BradevanJiraException exception = (BradevanJiraException) e;
				throw new BradevanJiraException(exception.getCode(), exception.getMessage(), exception.getAlmError());
			}
			// A failure that is not a BradevanJiraException becomes a generic 500 naming the PATCH
			// method.
			throwGenericTfsRequestException(exeUrl, null, "PATCH");
		}
		if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
			LOGGER.debug(tfsResponse.toString());
		}
		if (tfsResponse.getStatusCode() != 200 && tfsResponse.getStatusCode() != 201) {
			LOGGER.error("Failed: executeTFSPatchRequestBasic " + tfsResponse.getStatusCode() + "\t\t" + url);
			AlmError almErr = new AlmError();
			// Here the request body, not the response, is recorded as the request JSON.
			almErr.setRequestJson(body);
			almErr.setEndPoint(exeUrl);
			almErr.setUserName(userInfo);
			almErr.setIsTaggedUserAlm(isTaggedUserAlm);
			almErr.setHttpErrorCode(tfsResponse.getStatusCode());
			almErr.setErrorJson(tfsResponse.getContent());
			almErr.setReason(tfsResponse.getReason());
			throw new BradevanJiraException(tfsResponse.getStatusCode(), almErr.getErrorJson(), almErr);
		}
		return tfsResponse;
	}

	/**
	 * POSTs body to url exactly as given and returns the response, or null on any failure. The
	 * outer catch absorbs every exception, including the BradevanJiraException thrown for a
	 * non-2xx status. No base URL or api-version is added to url.
	 */
	public TFSResponse postRequestWithCompleteUrl(String url, String body, AlmAccount almAccount) {
		try {
			String apiVersion = url.contains("?") ? "&" + apiVerson : "?" + apiVerson;
			String userInfo = "";
			String userName = null;
			String password = null;
			// The token is read from the account first and only replaced when the user has
			// personal credentials; the account-credentials branch keeps this value.
			AzureOAuthToken azureOAuthToken = almAccount.getAzureOAuthToken();
			boolean isTaggedUserAlm = false;
			boolean isAdminAlmAcc = almAccount.getAdminAlmAcc();
			userName = almAccount.getUsername();
			password = almAccount.getPassword();
			if (!almAccount.getIsTaggedUser() && PropertyValidator.isValid(SecurityContextHolder.getContext())) {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
				userInfo = loggedInUser.getFullName();
				AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(), loggedInUser);
				if (PropertyValidator.isValid(almAccUser)) {
					userName = almAccUser.getAlmUsername();
					password = almAccUser.getAlmPassword();
					azureOAuthToken = almAccUser.getAzureOAuthToken();
					isTaggedUserAlm = true;
					isAdminAlmAcc = false;
				} else {
					userName = almAccount.getUsername();
					password = almAccount.getPassword();
					isAdminAlmAcc = true;
				}
			}

			String exeUrl = url;
			TFSResponse tfsResponse = null;
			try {
				if (PropertyValidator.isValid(azureOAuthToken) && isInValidToken(azureOAuthToken)) {
					LOGGER.info("Token is expired, refreshing token. Token will be saved in " + (isAdminAlmAcc ? "admin alm account." : "user alm credentials."));
					azureOAuthToken = refreshAlmToken(azureOAuthToken, almAccount.getId());
					if (!isAdminAlmAcc) {
						updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), almAccount.getOAuthTokenOwnerUserId());
					} else {
						updateAlmAccount(azureOAuthToken, almAccount.getId());
					}
				}

				tfsResponse = TFSOauth2Filter.executePostRequest(exeUrl, getAccessToken(userName, password, azureOAuthToken), body);
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				if (e instanceof BradevanJiraException) {
					BradevanJiraException exception = (BradevanJiraException) e;
					throw new BradevanJiraException(exception.getCode(), exception.getMessage(), exception.getAlmError());
				}
			}
			// In debug mode a null response is returned straight away; outside debug mode the
			// status check below runs.
			if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
				if (PropertyValidator.isValid(tfsResponse))
					LOGGER.debug(tfsResponse.toString());
				else
					return tfsResponse;
			}
			if (tfsResponse.getStatusCode() != 200 && tfsResponse.getStatusCode() != 201) {
				LOGGER.error("Failed: executeTFSPatchRequestBasic " + tfsResponse.getStatusCode() + "\t\t" + url);
				AlmError almErr = new AlmError();
				almErr.setRequestJson(body);
				almErr.setEndPoint(url);
				almErr.setUserName(userInfo);
				almErr.setIsTaggedUserAlm(isTaggedUserAlm);
				almErr.setHttpErrorCode(tfsResponse.getStatusCode());
				// The response's toString, not only its content, is stored as the error JSON.
				almErr.setErrorJson(tfsResponse.toString());
				throw new BradevanJiraException(tfsResponse.getStatusCode(), almErr.getErrorJson(), almErr);
			}
			return tfsResponse;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * POSTs body to the account's base URL + url + api-version. Example: /_apis/wit/wiql becomes
	 * /_apis/wit/wiql?api-version=5.1, and /_apis/wit/wiql?timePrecision=true gets
	 * &api-version=5.1 instead. Credential choice and token refresh follow getRequest, except that
	 * an untagged account with any security context goes straight to the SecureUser cast.
	 */
	public TFSResponse postRequest(String url, String body, AlmAccount almAccount) {
		// Every exception ends in the outer catch, including the BradevanJiraException rethrown or
		// thrown below for a non-2xx status. Callers therefore get null rather than an exception.
		try {
			String apiVersion = url.contains("?") ? "&" + apiVerson : "?" + apiVerson;
			String userInfo = "";
			String userName = null;
			String password = null;
			AzureOAuthToken azureOAuthToken = almAccount.getAzureOAuthToken();
			boolean isTaggedUserAlm = false;
			boolean isAdminAlmAcc = almAccount.getAdminAlmAcc();
			userName = almAccount.getUsername();
			password = almAccount.getPassword();
			if (!almAccount.getIsTaggedUser() && PropertyValidator.isValid(SecurityContextHolder.getContext())) {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
				userInfo = loggedInUser.getFullName();
				AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(), loggedInUser);
				if (PropertyValidator.isValid(almAccUser)) {
					userName = almAccUser.getAlmUsername();
					password = almAccUser.getAlmPassword();
					azureOAuthToken = almAccUser.getAzureOAuthToken();
					isTaggedUserAlm = true;
					isAdminAlmAcc = false;
				} else {
					userName = almAccount.getUsername();
					password = almAccount.getPassword();
					isAdminAlmAcc = true;
				}
			}

			String exeUrl = getAlmAccountBaseUrl(almAccount) + url + apiVersion;
			TFSResponse tfsResponse = null;
			try {
				if (PropertyValidator.isValid(azureOAuthToken) && isInValidToken(azureOAuthToken)) {
					LOGGER.info("Token is expired, refreshing token. Token will be saved in " + (isAdminAlmAcc ? "admin alm account." : "user alm credentials."));
					azureOAuthToken = refreshAlmToken(azureOAuthToken, almAccount.getId());
					if (!isAdminAlmAcc) {
						updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), almAccount.getOAuthTokenOwnerUserId());
					} else {
						updateAlmAccount(azureOAuthToken, almAccount.getId());
					}
				}

				tfsResponse = TFSOauth2Filter.executePostRequest(exeUrl, getAccessToken(userName, password, azureOAuthToken), body);
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				if (e instanceof BradevanJiraException) {
					BradevanJiraException exception = (BradevanJiraException) e;
					throw new BradevanJiraException(exception.getCode(), exception.getMessage(), exception.getAlmError());
				}
			}
			if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
				if (PropertyValidator.isValid(tfsResponse))
					LOGGER.debug(tfsResponse.toString());
				else
					return tfsResponse;
			}
			if (tfsResponse.getStatusCode() != 200 && tfsResponse.getStatusCode() != 201) {
				LOGGER.error("Failed: executeTFSPatchRequestBasic " + tfsResponse.getStatusCode() + "\t\t" + url);
				AlmError almErr = new AlmError();
				almErr.setRequestJson(body);
				// endPoint records the relative url here, where the GET and PATCH paths record the
				// full URL.
				almErr.setEndPoint(url);
				almErr.setUserName(userInfo);
				almErr.setIsTaggedUserAlm(isTaggedUserAlm);
				almErr.setHttpErrorCode(tfsResponse.getStatusCode());
				almErr.setErrorJson(tfsResponse.toString());
				throw new BradevanJiraException(tfsResponse.getStatusCode(), almErr.getErrorJson(), almErr);
			}
			return tfsResponse;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * Turns a field map into a JSON Patch array for the work-item API, one entry per key in the
	 * map's iteration order, which a HashMap does not fix. Known keys map to fixed field paths.
	 * relation adds one link at /relations/-, and relations adds each supplied object with op
	 * forced to add. removeRelation becomes a remove at /relations/{index}, and any other key is
	 * taken as a field reference name under /fields/. Returns null for a null or empty map or on
	 * JSONException.
	 */
	private String constructRequestBodyForTFS(Map<String, Object> fieldsToSet) {
		try {
			JSONArray fields = new JSONArray();
			if (fieldsToSet == null || fieldsToSet.isEmpty())
				return null;
			Set<String> keyset = fieldsToSet.keySet();
			for (String key : keyset) {
				JSONObject obj = new JSONObject();
				obj.put("op", "add");
				Object value = "";
				JSONObject objValue = new JSONObject();
				// relation must hold a JSONObject; any other type fails the cast with a
				// ClassCastException, which the JSONException catch does not handle.
				if ("relation".equals(key)) {
					objValue = (JSONObject) fieldsToSet.get(key);
					obj.put("value", objValue);
				} else {
					value = fieldsToSet.get(key);
					obj.put("value", value);
				}
				// Example: {title: Fix, state: Active} gives [{op: add, value: Fix, path:
				// /fields/System.Title}, {op: add, value: Active, path: /fields/System.State}], in
				// whichever order the map yields the keys.
				if ("title".equals(key)) {
					obj.put("path", "/fields/System.Title");
					fields.put(obj);
				} else if ("targetDate".equals(key)) {
					obj.put("path", "/fields/Microsoft.VSTS.Scheduling.TargetDate");
					fields.put(obj);
				} else if ("state".equals(key)) {
					obj.put("path", "/fields/System.State");
					fields.put(obj);
				} else if ("itemType".equals(key)) {
					obj.put("path", "/fields/System.WorkItemType");
					fields.put(obj);
				} else if ("effort".equals(key)) {
					obj.put("path", "/fields/Microsoft.VSTS.Scheduling.Effort");
					fields.put(obj);
				} else if ("iterationPath".equals(key)) {
					obj.put("path", "/fields/System.IterationPath");
					fields.put(obj);
				} else if ("areaPath".equals(key)) {
					obj.put("path", "/fields/System.AreaPath");
					fields.put(obj);
				} else if ("teamProject".equals(key)) {
					obj.put("path", "/fields/System.TeamProject");
					fields.put(obj);
				} else if ("relation".equals(key)) {
					obj.put("path", "/relations/-");
					fields.put(obj);
				} else if ("relations".equals(key)) {
					// The supplied relation objects are changed in place by the put and added
					// whole; the obj built above is dropped for this key.
					JSONArray jsonArray = (JSONArray) fieldsToSet.get("relations");
					for(int i=0;i<jsonArray.length();i++) {
						JSONObject object1 = (JSONObject)jsonArray.get(i);
						object1.put("op", "add");
						fields.put(object1);
					}
				} else if ("removeRelation".equals(key)) {
					// Example: removeRelation 2 gives {op: remove, path: /relations/2}; the value
					// put earlier is taken out again because a remove carries none.
					obj.put("op", "remove");
					obj.put("path", "/relations/" + value);
					obj.remove("value");
					fields.put(obj);
				} else {
					// Example: key Custom.Priority gives path /fields/Custom.Priority with the
					// map's value.
					obj.put("path", "/fields/" + key);
					obj.put("value", fieldsToSet.get(key));
					fields.put(obj);
				}
			}
			return fields.toString();
		} catch (JSONException e) {
			LOGGER.error("constructRequestBodyForJira -->Caught JSONException", e);
		}
		return null;
	}

	/**
	 * Wraps one value under one key, or returns null when the put throws JSONException. A null
	 * value makes org.json drop the key, leaving an empty object; getNullJsonObject sends an
	 * explicit JSON null instead.
	 */
	protected JSONObject getJsonObject(final String fieldName, final String value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
		}
		return null;
	}

	/**
	 * JSONObject.NULL keeps the key and serializes as null, which a plain Java null would not.
	 */
	protected JSONObject getNullJsonObject(final String fieldName) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, JSONObject.NULL);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
		}
		return null;
	}

	/**
	 * Nests the given object under fieldName; the object is stored as it is.
	 */
	protected JSONObject getJsonObject(final String fieldName, final JSONObject value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
		}
		return null;
	}

	/**
	 * A null Double is treated like a null Object by org.json, so the key is dropped and the
	 * result is {}.
	 */
	protected JSONObject getJsonObject(final String fieldName, final Double value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
		}
		return null;
	}

	/**
	 * A null Integer likewise gives an empty object rather than a key with null.
	 */
	protected JSONObject getJsonObject(final String fieldName, final Integer value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
		}
		return null;
	}

	/**
	 * Puts the array under fieldName, e.g. ("ids", [1,2]) gives {"ids":[1,2]}.
	 */
	protected JSONObject getJsonObject(final String fieldName, final JSONArray values) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, values);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
		}
		return null;
	}

	/**
	 * Lists the organization's service-hook subscriptions; getRequest adds no api-version to this
	 * path.
	 */
	public String getTFSWebHooks(AlmAccount almAccount) throws BradevanJiraException {
		return getRequest("/_apis/hooks/subscriptions", almAccount);
	}

	/**
	 * Posts a subscriptions query; the filter in requestBody decides which subscriptions come
	 * back, and a failure gives null.
	 */
	public TFSResponse getTFSProjectWebHooksForWorkItemsUpdated(JSONObject requestBody, AlmAccount almAccount) throws BradevanJiraException {
		String url = "/_apis/hooks/subscriptionsquery";
		return postRequest(url, requestBody.toString(), almAccount);
	}

	/**
	 * Sends exactly the same request as the updated variant; only the caller's requestBody
	 * differs.
	 */
	public TFSResponse getTFSProjectWebHooksForWorkItemsDeleted(JSONObject requestBody, AlmAccount almAccount) throws BradevanJiraException {
		String url = "/_apis/hooks/subscriptionsquery";
		return postRequest(url, requestBody.toString(), almAccount);
	}

	/**
	 * One unpaged request; getTFSProjectsByPage collects every page instead.
	 */
	public String getTFSProjects(AlmAccount almAccount) {
		return getRequest("/_apis/projects", almAccount);
	}

	/**
	 * The catch rethrows the same exception, so this behaves like a plain getRequest call;
	 * includeCapabilities=true is passed in the query.
	 */
	public String getTFSProject(String projectId, AlmAccount almAccount) throws BradevanJiraException {
		try {
			return getRequest("/_apis/projects/" + projectId + "?" + "includeCapabilities=true", almAccount);
		} catch (BradevanJiraException e) {
			throw e;
		}
	}

	public String getProjectProperties(String projectId, AlmAccount almAccount) {
		return getRequest("/_apis/projects/" + projectId + "/properties", almAccount);
	}

	public String getProjectItemTypes(String projectId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/_apis/wit/workitemtypes", almAccount);
	}

	public String getProjectAllFields(String projectId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/_apis/wit/fields", almAccount);
	}

	/**
	 * Pins its own api-version in the path, since getRequest adds none.
	 */
	public String getAllFields(AlmAccount almAccount) {
		return getRequest("/_apis/wit/fields?api-version=6.1-preview.2", almAccount);
	}

	/**
	 * The type name is percent-encoded because names can contain spaces, e.g. User Story becomes
	 * User%20Story; $expand=All is passed as written.
	 */
	public String getProjectItemTypeFields(String projectId, String itemType, AlmAccount almAccount) {
		try {
			return getRequest("/" + projectId + "/_apis/wit/workitemtypes/" + UriUtils.encode(itemType, "UTF-8") + "/fields?$expand=All", almAccount);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Process listing carries its own preview api-version in the path.
	 */
	public String getTFSProcess(AlmAccount almAccount) {
		return getRequest("/_apis/work/processes?api-version=7.1-preview.2", almAccount);
	}

	/**
	 * processId is inserted into the path as given.
	 */
	public String getTFSProcessWorkItemTypes(AlmAccount almAccount, String processId) {
		return getRequest("/_apis/work/processes/" + processId + "/workitemtypes", almAccount);
	}

	/**
	 * Encodes the type name the same way as getProjectItemTypeFields before asking for its states.
	 */
	public String getItemTypeStates(String projectId, String workItemType, AlmAccount almAccount) {
		try {
			return getRequest("/" + projectId + "/_apis/wit/workitemtypes/" + UriUtils.encode(workItemType, "UTF-8") + "/states", almAccount);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Process-level variant of getItemTypeStates, keyed by process id instead of project id.
	 */
	public String getProcessItemTypeStates(String processId, String workItemType, AlmAccount almAccount) {
		try {
			return getRequest("/_apis/work/processes/" + processId + "/workItemTypes/" + UriUtils.encode(workItemType, "UTF-8") + "/states", almAccount);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Always reads the fields of the Bug type, whatever types the project has.
	 */
	public String getItemTypeFields(String projectId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/_apis/wit/workitemtypes/Bug/fields", almAccount);
	}

	public String getItemTypeCategories(String projectId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/_apis/wit/workitemtypecategories", almAccount);
	}

	/**
	 * expand and depth are inserted as given, without encoding.
	 */
	public String getProjectQueries(String projectId, String expand, String depth, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/_apis/wit/queries?$expand=" + expand + "&$depth=" + depth, almAccount);
	}

	/**
	 * filter, expand and depth are inserted as given; a filter with spaces or quotes needs
	 * encoding by the caller.
	 */
	public String getProjectQueriesWithFilter(String projectId, String filter, String expand, String depth, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/_apis/wit/queries?$filter=" + filter + "&$expand=" + expand + "&$depth=" + depth, almAccount);
	}

	/**
	 * url is a path relative to the account base, written without its leading slash since one is
	 * added here; $expand=all&$depth=2 are appended.
	 */
	public String getNestedQueries(String url, AlmAccount almAccount) {
		return getRequest("/" + url + "?$expand=all&$depth=2", almAccount);
	}

	/**
	 * Runs a saved query by id and returns the result JSON; failures throw from getRequest.
	 */
	public String getWorkItemsByTFSQueryId(String projectId, String queryId, AlmAccount almAccount) throws BradevanJiraException {
		return getRequest("/" + projectId + "/_apis/wit/wiql/" + queryId, almAccount);
	}

	/**
	 * Both forms go through postRequest, so a failure gives null. query is the JSON request body,
	 * in the same form as the {"query": ...} body built in retrieveTfsSprintJson.
	 */
	public TFSResponse getWorkItemsByTFSQueryString(String query, AlmAccount almAccount, boolean timePrecision) throws BradevanJiraException {
		if (timePrecision)
			return postRequest("/_apis/wit/wiql?timePrecision=true", query, almAccount);
		return postRequest("/_apis/wit/wiql", query, almAccount);
	}

	/**
	 * Project-scoped form; timePrecision=true is always set here.
	 */
	public TFSResponse getWorkItemsByTFSQueryStringWithProject(String projectId, String query, AlmAccount almAccount) throws BradevanJiraException {
		return postRequest("/" + projectId + "/_apis/wit/wiql?timePrecision=true", query, almAccount);
	}

	/**
	 * Returns the BradevanJiraException itself instead of throwing it, so callers must check the
	 * type.
	 */
	public Object getRelationShipTypes(AlmAccount almAccount) {
		try {
			// Only BradevanJiraException is turned into a return value; other runtime exceptions
			// still propagate.
			return getRequest("/_apis/wit/workitemrelationtypes", almAccount);
		} catch (BradevanJiraException e) {
			return e;
		}

	}

	/**
	 * One unpaged request; getProjectTeamsByPage collects every page.
	 */
	public String getProjectTeams(String projectId, AlmAccount almAccount) {
		return getRequest("/_apis/projects/" + projectId + "/teams", almAccount);
	}

	/**
	 * Appends arr2's items to arr1 in place and returns arr1, so the first argument itself grows.
	 */
	private JSONArray concatArray(JSONArray arr1, JSONArray arr2) throws JSONException {
		for (int i = 0; i < arr2.length(); i++) {
			arr1.put(arr2.get(i));
		}
		return arr1;
	}

	/**
	 * Fetches projects in pages of 100 using $top and $skip, returning one JSON object whose value
	 * array holds every page and whose count is the sum of page counts. Paging stops at the first
	 * page with fewer than 100. Example: 230 projects give skips 0, 100 and 200, counts 100, 100
	 * and 30, total 230; with exactly 200, a third request returns count 0 and ends the loop.
	 */
	public String getTFSProjectsByPage(AlmAccount almAccount) {
		String tfsProjectsStr = null;
		try {
			int startAt = 0;
			int pageSize = 100;
			int currentCount = 0;
			int totalCount = 0;
			boolean nextFetch = true;
			JSONArray tfsAllProjectsArray = new JSONArray();
			do {
				String responseProjectsStr = getRequest("/_apis/projects?$top=" + pageSize + "&$skip=" + startAt, almAccount);
				JSONObject resProjectObject = new JSONObject(responseProjectsStr);
				startAt = startAt + pageSize;
				currentCount = Integer.parseInt(resProjectObject.optString("count"));
				totalCount = totalCount + currentCount;
				JSONArray projectArray = resProjectObject.getJSONArray("value");
				// A full page of 100 means more may follow, so another page is requested.
				if (currentCount >= 100) {
					nextFetch = true;
				} else {
					nextFetch = false;
				}
				tfsAllProjectsArray = concatArray(tfsAllProjectsArray, projectArray);
			} while (nextFetch);

			JSONObject projectsObject = new JSONObject();
			projectsObject.put("count", totalCount);
			projectsObject.put("value", tfsAllProjectsArray);
			tfsProjectsStr = projectsObject.toString();
		} catch (JSONException e1) {
			// A JSONException while reading a page discards the pages gathered so far and falls
			// back to one unpaged request.
			e1.printStackTrace();
			tfsProjectsStr = getRequest("/_apis/projects", almAccount);
		} catch (BradevanJiraException e2) {
			// Request failures propagate to the caller unchanged.
			throw e2;
		}
		return tfsProjectsStr;
	}

	/**
	 * Same paging scheme and stopping rule as getTFSProjectsByPage, applied to one project's
	 * teams.
	 */
	public String getProjectTeamsByPage(String projectId, AlmAccount almAccount) {
		String tfsTeamsStr = null;
		try {
			int startAt = 0;
			int pageSize = 100;
			int currentCount = 0;
			int totalCount = 0;
			boolean nextFetch = true;
			JSONArray tfsAllTeamsArray = new JSONArray();
			do {
				String responseTeamsStr = getRequest("/_apis/projects/" + projectId + "/teams" + "?$top=" + pageSize + "&$skip=" + startAt, almAccount);
				JSONObject resTeamObject = new JSONObject(responseTeamsStr);
				startAt = startAt + pageSize;
				currentCount = Integer.parseInt(resTeamObject.optString("count"));
				totalCount = totalCount + currentCount;
				JSONArray teamArray = resTeamObject.getJSONArray("value");
				if (currentCount >= 100) {
					nextFetch = true;
				} else {
					nextFetch = false;
				}
				tfsAllTeamsArray = concatArray(tfsAllTeamsArray, teamArray);
			} while (nextFetch);

			JSONObject teamsObject = new JSONObject();
			teamsObject.put("count", totalCount);
			teamsObject.put("value", tfsAllTeamsArray);
			tfsTeamsStr = teamsObject.toString();
		} catch (JSONException e1) {
			// A JSONException falls back to one unpaged teams request; request failures are not
			// caught and reach the caller.
			e1.printStackTrace();
			tfsTeamsStr = getRequest("/_apis/projects/" + projectId + "/teams", almAccount);
		}
		return tfsTeamsStr;
	}

	/**
	 * Reads the project's iteration tree with $depth=10.
	 */
	public String getProjectIterations(String projectId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/_apis/wit/classificationnodes/iterations?$depth=10", almAccount);
	}

	/**
	 * The team segment sits between project and _apis, so these calls read that team's settings.
	 */
	public String getTeamIterations(String projectId, String teamId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/" + teamId + "/_apis/work/teamsettings/iterations", almAccount);
	}

	public String getTeamSettingsFieldValues(String projectId, String teamId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/" + teamId + "/_apis/work/teamsettings/teamfieldvalues", almAccount);
	}

	public String getTeamSettings(String projectId, String teamId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/" + teamId + "/_apis/work/teamsettings", almAccount);
	}

	/**
	 * Lists the work items of one iteration of one team.
	 */
	public String getIterationItems(String projectId, String teamId, String iterationId, AlmAccount almAccount) {
		return getRequest("/" + projectId + "/" + teamId + "/_apis/work/teamsettings/iterations/" + iterationId + "/workitems", almAccount);
	}

	/**
	 * ids and depth are inserted as given, alongside $expand=all.
	 */
	public String getItems(String depth, String ids, AlmAccount almAccount) {
		return getRequest("/_apis/wit/workItems?$expand=all&$depth=" + depth + "&ids=" + ids, almAccount);
	}

	/**
	 * Like getItems, but with errorPolicy=omit: an id that no longer exists gives a null entry
	 * instead of failing the whole request.
	 */
	public String getItemsOmitMissing(String depth, String ids, AlmAccount almAccount) {
		return getRequest("/_apis/wit/workItems?$expand=all&$depth=" + depth + "&ids=" + ids + "&errorPolicy=omit", almAccount);
	}

	/**
	 * Posts a batch request built by the caller; as with postRequest, a failure gives null.
	 */
	public TFSResponse getBatchItems(JSONObject requestBody, AlmAccount almAccount) throws BradevanJiraException {
		String url = "/_apis/wit/workitemsbatch";
		return postRequest(url, requestBody.toString(), almAccount);
	}

	/**
	 * param, when valid, is appended after & as raw query text.
	 */
	public String getItems(String depth, String ids, String param, AlmAccount almAccount) {
		return getRequest("/_apis/wit/workItems?ids=" + ids + (PropertyValidator.isValid(param) ? "&" + param : ""), almAccount);
	}

	/**
	 * param, when valid, is appended after ? because the path has no query yet.
	 */
	public String getItem(String tfsId, String param, AlmAccount almAccount) {
		return getRequest("/_apis/wit/workItems/" + tfsId + (PropertyValidator.isValid(param) ? "?" + param : ""), almAccount);
	}

	public String removeRelationLink(String tfsId, String param, AlmAccount almAccount) {
		// param is the index of the relation to remove; it is sent as a remove operation at /relations/param.
		HashMap<String, Object> fields = new HashMap<>();
		fields.put("removeRelation", param);
		// patchRequest throws on any failure, so getContent only runs on a successful response.
		return updateItemInTFS(tfsId, fields, almAccount).getContent();
	}

	/**
	 * Reads the project's classification nodes to depth 10.
	 */
	public String getProjectAreaNodes(String projectTfsId, String param, AlmAccount almAccount) {
		return getRequest("/" + projectTfsId + "/_apis/wit/classificationnodes?$depth=10", almAccount);
	}

	/**
	 * Looks up user entitlements by name. The entitlement host differs from the account's base
	 * host, so this builds its own URL and sends the request itself instead of using getRequest.
	 * Credential choice matches patchRequest, including the unchecked SecureUser cast for untagged
	 * accounts. Any failure of the call becomes a generic 500 BradevanJiraException.
	 */
	public String getUsers(String limit, String query, AlmAccount almAccount) {

		String encodedString = query;
		try {
			// If encoding throws, the raw query is used unchanged.
			encodedString = URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Example: limit 10 and query ann smith give
		// /_apis/userentitlements?top=10&$filter=name+eq+'ann+smith'&api-version=5.1.
		String url = "/_apis/userentitlements?top=" + limit + "&$filter=name+eq+'" + encodedString + "'&" + apiVerson;
		String userName = null;
		String password = null;
		AzureOAuthToken azureOAuthToken = null;
		boolean isAdminAlmAcc = almAccount.getAdminAlmAcc();
		if (!almAccount.getIsTaggedUser()) {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(), loggedInUser);
			if (PropertyValidator.isValid(almAccUser)) {
				userName = almAccUser.getAlmUsername();
				password = almAccUser.getAlmPassword();
				azureOAuthToken = almAccUser.getAzureOAuthToken();
				isAdminAlmAcc = false;
			} else {
				userName = almAccount.getUsername();
				password = almAccount.getPassword();
				azureOAuthToken = almAccount.getAzureOAuthToken();
				isAdminAlmAcc = true;
			}
		} else {
			userName = almAccount.getUsername();
			password = almAccount.getPassword();
			azureOAuthToken = almAccount.getAzureOAuthToken();
		};

		// A refresh failure propagates as BradevanJiraException before any request is made.
		if (PropertyValidator.isValid(azureOAuthToken) && isInValidToken(azureOAuthToken)) {
			try {
				LOGGER.info("Token is expired, refreshing token. Token will be saved in " + (isAdminAlmAcc ? "admin alm account." : "user alm credentials."));
				azureOAuthToken = refreshAlmToken(azureOAuthToken, almAccount.getId());
				if (!isAdminAlmAcc) {
					updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), almAccount.getOAuthTokenOwnerUserId());
				} else {
					updateAlmAccount(azureOAuthToken, almAccount.getId());
				}
			} catch (BradevanJiraException exception) {
				LOGGER.error(exception.toString());
				throw new BradevanJiraException(exception.getCode(), exception.getMessage(), exception.getAlmError());
			}
		}
		String exeUrl = getAlmAccountBaseUrl(almAccount) + url;
		// For an organization URL under dev.azure, every dev. in the URL gets a vsaex. prefix,
		// which moves the request to the entitlement host with the same path.
		if (exeUrl.contains("dev.azure.")) {
			exeUrl = exeUrl.replace("dev.", "vsaex.dev.");
		} else if (exeUrl.contains(".visualstudio.com")) {
			// For a visualstudio.com host, InternetDomainName splits the host into labels. With
			// exactly three, as in myorg.visualstudio.com, the first label is the organization,
			// and the URL is rebuilt on the entitlement host with that name and the same relative
			// path.
			try {
				List<String> parts = InternetDomainName.from((new URI(exeUrl)).getHost()).parts();
				// Hosts with more or fewer labels keep their URL unchanged; a bad URI is only
				// printed.
				if (parts.size() == 3) {
					String accountName = parts.get(0);
					exeUrl = "https://vsaex.dev.azure.com/" + accountName + url;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
		LOGGER.debug("URL \t\t:: " + exeUrl);
		TFSResponse tfsResponse = null;
		try {
			// Any exception here, BradevanJiraException included, is reported as a generic 500 for
			// this URL.
			tfsResponse = TFSOauth2Filter.executeGetRequest(exeUrl, getAccessToken(userName, password, azureOAuthToken));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throwGenericTfsRequestException(exeUrl, null, "GET");
		}
		String response = null;
		if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().isDebug()) {
			LOGGER.debug(tfsResponse.toString());
		}
		if (tfsResponse.getStatusCode() != 200 && tfsResponse.getStatusCode() != 201) {
			LOGGER.error("Failed: executeTFSGETRequest " + tfsResponse.getStatusCode() + "\t\t" + url);
			AlmError almErr = new AlmError();
			// Unlike getRequest, no user name or tagged flag is recorded in the error.
			almErr.setRequestJson(tfsResponse.getContent());
			almErr.setEndPoint(exeUrl);
			almErr.setHttpErrorCode(tfsResponse.getStatusCode());
			almErr.setErrorJson(tfsResponse.getContent());
			almErr.setReason(tfsResponse.getReason());
			throw new BradevanJiraException(tfsResponse.getStatusCode(), almErr.getErrorJson(), almErr);
		}
		response = tfsResponse.getContent();
		return response;
	}

	/**
	 * Creates a new azure token for accessing tfs services for the given AlmAccount
	 * 
	 * @param azureOAuthToken the expired token to refresh
	 * @param almAccountId id of the alm account holding the OAuth app settings
	 * @return the refreshed token
	 */
	public AzureOAuthToken refreshAlmToken(AzureOAuthToken azureOAuthToken, String almAccountId) {

		// Reloads the account by id so the OAuth app settings (auth type, secret, client and
		// directory ids, callback URL) come from storage, even when the caller holds a tagged copy
		// that carries only the id.
		AlmAccount almAccount = almAccountRepository.findById(almAccountId);
		LOGGER.info("refreshAlmToken -> Refreshing token for almaccount: " + almAccount.getName());
		// Needs both the token being refreshed and a token on the stored account; otherwise
		// control falls to the Unable to get refresh token exception at the end.
		if (PropertyValidator.isValid(azureOAuthToken) && PropertyValidator.isValid(almAccount.getAzureOAuthToken())) {
			String clientSecret = almAccount.getSecretKey();
			try {
				HttpClient httpClient = HttpClients.createMinimal();
				HttpPost post = null;
				// String.valueOf turns a null auth type into the text null, which matches neither
				// branch; post then stays null, execute fails, and the catch below gives a 500.
				String authType = String.valueOf(almAccount.getAuthType());
				// Auth: Azure DevOps OAuth form posted to the vssps token endpoint, with the
				// client secret as client_assertion, the refresh token as assertion and the
				// JWT-bearer assertion type.
				if ("Auth".equalsIgnoreCase(authType)) {
					post = new HttpPost(vsspsUrl + "/oauth2/token");

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
					params.add(new BasicNameValuePair("client_assertion", URLEncoder.encode(clientSecret, StandardCharsets.UTF_8.toString())));
					params.add(new BasicNameValuePair("grant_type", "refresh_token"));
					params.add(new BasicNameValuePair("assertion", URLEncoder.encode(azureOAuthToken.getRefreshToken(), StandardCharsets.UTF_8.toString())));
					params.add(new BasicNameValuePair("redirect_uri", almAccount.getAuthUrl()));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
					post.setEntity(entity);
					post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				} else if ("EntraId".equalsIgnoreCase(authType)) {
					String directoryId = almAccount.getDirectoryId();
					String clientId = almAccount.getClientId();
					almAccount.getAzureOAuthToken().getRefreshToken();
					String oAuthCallbackUrl = almAccount.getAuthUrl();
					post = new HttpPost(loginUrl + "/" + directoryId + "/oauth2/v2.0/token");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("client_id", clientId));
					params.add(new BasicNameValuePair("client_secret", clientSecret));
					params.add(new BasicNameValuePair("grant_type", "refresh_token"));
					params.add(new BasicNameValuePair("refresh_token", azureOAuthToken.getRefreshToken()));
					params.add(new BasicNameValuePair("redirect_uri", oAuthCallbackUrl));
					params.add(new BasicNameValuePair("scope", "offline_access https://app.vssps.visualstudio.com/.default"));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
					post.setEntity(entity);
					post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				}

				HttpResponse postResponse = httpClient.execute(post);
				String content = TFSOauth2Filter.convertStreamToString(postResponse.getEntity().getContent());
				JSONObject jsonResponse = new JSONObject(content);
				// Success is judged by an access_token in the body, not by the HTTP status.
				if (!jsonResponse.isNull("access_token")) {

					// parseAzureToken sets the expiry to now plus expires_in. The fields are
					// copied onto the caller's token object, so the entity that holds it is
					// updated in place and callers save that same object.
					AzureOAuthToken newToken = parseAzureToken(jsonResponse.toString());
					LOGGER.info("refreshAlmToken -> Token created, expire time: " + newToken.getExpiresAt());
					azureOAuthToken.setAccessToken(newToken.getAccessToken());
					azureOAuthToken.setRefreshToken(newToken.getRefreshToken());
					azureOAuthToken.setExpiresAt(newToken.getExpiresAt());
					return azureOAuthToken;
				} else if (!jsonResponse.isNull("Error")) {
					AlmError almError = new AlmError();
					almError.setAlmErrorMessage(jsonResponse.getString("Error"));
					almError.setDescription(!jsonResponse.isNull("ErrorDescription") ? jsonResponse.getString("ErrorDescription") : "Unable to get Refresh Token.");
					almError.setHttpErrorCode(500);
					throw new BradevanJiraException(500, almError.getDescription(), almError);
				}
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				AlmError almError = new AlmError();
				almError.setAlmErrorMessage(e.getMessage());
				almError.setHttpErrorCode(500);
				throw new BradevanJiraException(500, e.getMessage(), almError);
			}
		}
		// Reached when the preconditions fail or when the response has neither access_token nor
		// Error.
		AlmError almError = new AlmError();
		almError.setAlmErrorMessage("Unable to get refresh token.");
		almError.setHttpErrorCode(500);
		throw new BradevanJiraException(500, "Unable to get refresh token.", almError);
	}

	/**
	 * Parses a token endpoint response into an AzureOAuthToken with an absolute expiry time.
	 */
	public AzureOAuthToken parseAzureToken(String response) {

		JSONObject jsonObject = null;
		AzureOAuthToken azureOAuthToken = new AzureOAuthToken();
		try {
			jsonObject = new JSONObject(response);
			// Example: expires_in 3599 read at 10:00:00 gives an expiry of 10:59:59 local time,
			// stored as an ISO-8601 string that isInValidToken later parses.
			LocalDateTime tokenExpiresAt = LocalDateTime.now().plus(Duration.of(Long.parseLong(jsonObject.getString("expires_in")), ChronoUnit.SECONDS));

			azureOAuthToken.setAccessToken(jsonObject.getString("access_token"));
			azureOAuthToken.setExpiresAt(tokenExpiresAt.toString());
			azureOAuthToken.setRefreshToken(jsonObject.getString("refresh_token"));
			azureOAuthToken.setTokenType(jsonObject.getString("token_type"));
			return azureOAuthToken;

		} catch (JSONException e) {
			// A missing key throws JSONException, and the method then returns null.
			LOGGER.error(String.valueOf(e));
		}
		return null;
	}

	/**
	 * Merges a token response into the JSON map stored in serverCache and saves it. Gson reads the
	 * stored JSON into a HashMap. The access token, expiry, refresh token, user name, type tfs and
	 * organizations overwrite their keys, and any other keys are kept. The map is written back as
	 * JSON.
	 */
	public void cacheToken(JSONObject jsonObjResponse, ServerCache serverCache, String userName, List<String> organizations) {

		Gson gson = new Gson();
		HashMap<String, Object> kv = (HashMap<String, Object>) new Gson().fromJson(serverCache.getValue(), HashMap.class);
		kv.put("accessToken", jsonObjResponse.get("access_token"));
		// expiresAt follows the same now-plus-seconds rule as parseAzureToken, through
		// getAzureTokenExpiry.
		kv.put("expiresAt", getAzureTokenExpiry(jsonObjResponse.get("expires_in").toString()));
		kv.put("refreshToken", jsonObjResponse.get("refresh_token"));
		kv.put("tfsUserName", userName);
		kv.put("type", "tfs");
		kv.put("organizations", organizations);

		String jsonAuthMapJSON = gson.toJson(kv);
		serverCache.setValue(jsonAuthMapJSON);

		serverCacheRepository.save(serverCache);
	}

	/**
	 * Treats a token as expired when it has no expiry or its expiry is not after now, both read as
	 * local time. The string is parsed with Joda-Time's LocalDateTime, and a malformed value
	 * throws IllegalArgumentException to the caller. Example: expiry 10:59:59 is invalid at
	 * 11:00:00 and valid at 10:59:58.
	 */
	public boolean isInValidToken(AzureOAuthToken azureOAuthToken) {
		boolean isInValid = true;
		String expireAt = azureOAuthToken.getExpiresAt();
		if (PropertyValidator.isValid(expireAt)) {
			org.joda.time.LocalDateTime tokenExpiresAt = org.joda.time.LocalDateTime.parse(expireAt);
			org.joda.time.LocalDateTime now = org.joda.time.LocalDateTime.now();
			if (tokenExpiresAt.compareTo(now) > 0) {
				isInValid = false;
			}
		}
		return isInValid;
	}

	/**
	 * Turns a lifetime in seconds into an absolute local timestamp string, e.g. 3600 at 09:00
	 * gives 10:00 the same day. A non-numeric value throws NumberFormatException.
	 */
	public static String getAzureTokenExpiry(String expiresIn) {
		LocalDateTime tokenExpiresAt = LocalDateTime.now().plus(Duration.of(Long.parseLong(expiresIn), ChronoUnit.SECONDS));
		return tokenExpiresAt.toString();
	}

	/**
	 * Stores a refreshed token in a user's profile and saves the user. The owner id set by
	 * getTaggedAlmUser picks the user when present; otherwise the logged-in SecureUser is used,
	 * which needs an authenticated request. The matching entry is found with getUserAlmCredntials.
	 * Each entry in the profile with that account id then gets the token.
	 */
	public void updateAlmAccUserAuthToken(AzureOAuthToken azureOAuthToken, String almAccId, String oAuthTokenOwnerUserId) {
		LOGGER.info("Updating OAuth token in profile");
		User user;
		if (PropertyValidator.isValid(oAuthTokenOwnerUserId)) {
			LOGGER.info("oAuthTokenOwnerUserId provided, searching userId " + oAuthTokenOwnerUserId + " from DB to update token.");
			user = userRepository.findOne(oAuthTokenOwnerUserId);
		} else {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			user = userRepository.findOne(loggedInUser.getId());
			LOGGER.info("Updating token for currently logged in user: " + user.getUserName());
		}
		AlmAccUser almAccUser = getUserAlmCredntials(almAccId, user);
		if (PropertyValidator.isValid(user)) {
			// The map changes entries in place and returns them, so the collected list holds the
			// same objects with the token set.
			List<AlmAccUser> almCredentials = user.getAlmCredentials().stream().map(alm -> {
				if (alm.getAlmAccId().equals(almAccUser.getAlmAccId())) {
					LOGGER.info("Alm account ID matched from user alm credentials, updating OAuth token in user credentials.");
					alm.setAzureOAuthToken(azureOAuthToken);
				}
				return alm;
			}).collect(Collectors.toList());
			user.setAlmCredentials(almCredentials);
			LOGGER.info("Saving OAuth token in user credentials for user: " + user.getUserName());
			userRepository.save(user);
		}
	}

	/**
	 * GETs an absolute URL with the account's own token, with no per-user credential lookup, after
	 * refreshing it when expired. Failures other than BradevanJiraException are logged and give
	 * null. The status is not checked here; callers check it.
	 */
	public TFSResponse executeAzureDevopsApiRequest(String url, AlmAccount almAccount) {
		TFSResponse tfsResponse = null;
		AzureOAuthToken azureOAuthToken = almAccount.getAzureOAuthToken();
		try {
			// refresh the token if it has expired
			if (PropertyValidator.isValid(azureOAuthToken) && isInValidToken(azureOAuthToken)) {
				azureOAuthToken = refreshAlmToken(almAccount.getAzureOAuthToken(), almAccount.getId());
				// Setting the token back on the passed account means later calls with this same
				// object send the new token.
				almAccount.setAzureOAuthToken(azureOAuthToken);

				LOGGER.info("Token is expired, refreshing token. Token will be saved in " + (almAccount.getAdminAlmAcc() ? "admin alm account." : "user alm credentials."));
				if (!almAccount.getAdminAlmAcc()) {
					updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), almAccount.getOAuthTokenOwnerUserId());
				} else {
					updateAlmAccount(azureOAuthToken, almAccount.getId());
				}
			}

			// execute requested api with refreshed tokens.
			tfsResponse = TFSOauth2Filter.executeGetRequest(url, getAccessToken("", "", azureOAuthToken));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			if (e instanceof BradevanJiraException) {
				BradevanJiraException exception = (BradevanJiraException) e;
				throw new BradevanJiraException(exception.getCode(), exception.getMessage(), exception.getAlmError());
			}
		}
		return tfsResponse;
	}

	/**
	 * Returns the token owner's profile JSON from the profile host. Otherwise
	 * throwGenericTfsRequestException throws with the response's status, or with 500 when the
	 * request gave null.
	 */
	public String validateAzureDevopsUser(AlmAccount almAccount) {
		String url = vsspsUrl + "/_apis/profile/profiles/me?api-version=6.0";
		TFSResponse tfsResponse = executeAzureDevopsApiRequest(url, almAccount);
		String result = "";
		if (PropertyValidator.isValid(tfsResponse) && (tfsResponse.getStatusCode() == 200 || tfsResponse.getStatusCode() == 201)) {
			result = tfsResponse.getContent();
		} else {
			throwGenericTfsRequestException(url, tfsResponse, "GET");
		}
		return result;
	}

	/**
	 * Lists the AccountName of each account returned for the token, e.g. [{AccountName: a},
	 * {AccountName: b}] gives [a, b]. Gson parses the body as a bare JSON array of maps. A null or
	 * non-2xx response gives an empty list rather than an error.
	 */
	public List<String> getOrganizationListFromTFSToken(AlmAccount almAccount) {

		String url = vsspsUrl + "/_apis/accounts";
		TFSResponse tfsResponse = executeAzureDevopsApiRequest(url, almAccount);
		List<String> organizations = new ArrayList<>();
		if (PropertyValidator.isValid(tfsResponse) && (tfsResponse.getStatusCode() == 200 || tfsResponse.getStatusCode() == 201)) {
			String result = tfsResponse.getContent();
			TypeToken<List<Map<String, Object>>> type = new TypeToken<List<Map<String, Object>>>() {
			};
			List<Map<String, Object>> userAccounts = new Gson().fromJson(result, type.getType());
			organizations = userAccounts.stream().map(userAccount -> (String) userAccount.get("AccountName")).collect(Collectors.toList());
		}
		return organizations;
	}

	/**
	 * Always throws a BradevanJiraException. With a response, it carries that status, body and
	 * reason. With none, the status is 500, the error JSON and exception message are {}, and the
	 * Failed: executeTFS{method}Request text goes into the AlmError message. Example: PATCH with
	 * no response gives status 500 and AlmError message Failed: executeTFSPATCHRequest.
	 */
	public static void throwGenericTfsRequestException(String url, TFSResponse tfsResponse, String methodType) throws BradevanJiraException {
		String errMsg = "Failed: executeTFS" + methodType + "Request ";
		Integer statusCode = PropertyValidator.isValid(tfsResponse) ? tfsResponse.getStatusCode() : Integer.valueOf(500);
		LOGGER.error(errMsg + statusCode + "\t\t" + url);
		AlmError almErr = new AlmError();
		almErr.setEndPoint(url);
		if (PropertyValidator.isValid(tfsResponse)) {
			almErr.setRequestJson(tfsResponse.getContent());
			almErr.setHttpErrorCode(tfsResponse.getStatusCode());
			almErr.setErrorJson(tfsResponse.getContent());
			almErr.setReason(tfsResponse.getReason());
		} else {
			almErr.setHttpErrorCode(500);
			almErr.setErrorJson("{}");
			almErr.setAlmErrorMessage(errMsg);
		}
		throw new BradevanJiraException(statusCode, almErr.getErrorJson(), almErr);
	}

	/**
	 * Reloads the account by id, sets the token on that stored copy and saves it; the caller's
	 * account object is not changed here.
	 */
	public void updateAlmAccount(AzureOAuthToken azureOAuthToken, String almAccId) {
		LOGGER.info("Updating OAuth token in admin alm account.");
		AlmAccount almAccount = almAccountRepository.findById(almAccId);
		almAccount.setAzureOAuthToken(azureOAuthToken);
		almAccountRepository.save(almAccount);
	}

	// Escapes single quotes for use inside a quoted WIQL string literal
	private static String escapeWiql(String value) {
		// Example: O'Neil becomes O''Neil, which WIQL reads back as O'Neil inside quotes; null
		// passes through.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs a WIQL query for the items of the synced sprint and stores the response in the audit log meta.
	 * 
	 * @param sync
	 * @param auditLog
	 * @param board
	 */
	public void retrieveTfsSprintJson(ItemSyncMapper sync, AuditLog auditLog, SessionBoard board) {
		try {
			Gson gson = new Gson();
			HashMap<String, Object> body = new HashMap<>();

			StringBuilder query = new StringBuilder();
			Set<String> areas = new HashSet<>();

			// Team mappings come from the session's TFS configuration; only the first mapping
			// whose mapped team id equals the synced team's id is used.
			List<TFSTeamMapping> tMap = board.getSession().getTfsAlmConfigurations().getTeamMappings();

			// [System.WorkItemType] <> '' excludes items without a type; the IN list opened here
			// is closed inside the loop.
			query.append(
					"SELECT [System.Id], [System.WorkItemType], [System.Title], [System.AssignedTo], [System.State], [System.Tags] FROM WORKITEMS WHERE [System.WorkItemType] <> '' AND [System.IterationPath] IN (");
			for (TFSTeamMapping tm : tMap) {
				if (!sync.getTeam().getId().equals(tm.getKendisTeamId())) {
					continue;
				}
				// Example: iteration path Proj\Sprint 3 gives [System.IterationPath] IN
				// ('Proj\Sprint 3').
				query.append("'").append(escapeWiql(sync.getTfsSprint().getIterationPath())).append("')");
				// Area paths filter the query unless area paths are disabled for the session;
				// team-field mode turns the filter back on even then.
				if (!Boolean.TRUE.equals(board.getSession().getAreaPathDisabled()) || Boolean.TRUE.equals(board.getSession().getTeamFieldEnable())) {
					// The set drops duplicates between the team's main area path and its extra
					// ones.
					areas.add(escapeWiql(tm.getTfsAreaPath()));

					if (PropertyValidator.isValid(tm.getTfsAreaPathsForTeam())) {
						for (String path : tm.getTfsAreaPathsForTeam()) {
							areas.add(escapeWiql(path));
						}
					}
				}
				break;
			}

			if (areas.size() > 0) {
				// Example: areas A and B give AND [System.AreaPath] IN ('A','B'), in HashSet
				// order, which is not fixed.
				query.append(" AND [System.AreaPath] IN ('").append(String.join("','", areas)).append("')");
			}

			body.put("query", query.toString());
			// Sent as a {"query": ...} JSON body; postRequest returns null on failure, and then
			// nothing is recorded.
			TFSResponse response = postRequest("/_apis/wit/wiql", gson.toJson(body), board.getSession().getTfsAlmConfigurations().getAlmAccount());

			if (response != null) {
				String json = response.getContent();
				if (PropertyValidator.isValid(json)) {
					if (!PropertyValidator.isValid(auditLog.getAuditMeta())) {
						auditLog.setAuditMeta(new HashMap<>());
					}
					// The sprint's TFS id is stored, and each response body is appended to the
					// jsons list, which grows by one entry per call.
					auditLog.getAuditMeta().put("tfsSprintId", sync.getTfsSprint().getTfsId());

					List<String> pages = (List<String>) auditLog.getAuditMeta().get("jsons");
					if (pages == null) {
						pages = new ArrayList<>();
						auditLog.getAuditMeta().put("jsons", pages);
					}
					pages.add(json);
				}
			}

		} catch (Exception e) {
			// Any exception is logged and not rethrown, so the caller continues with an audit log
			// that may lack the query result.
			LOGGER.error("Exception while retrieveTfsSprintJson ::   : " + StringUtils.getTraceString(e));
		}
	}

}
