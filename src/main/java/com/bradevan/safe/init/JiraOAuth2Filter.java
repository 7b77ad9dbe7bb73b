/*
 * Runs a login that starts with an OpenID id_token and then looks up the user through REST calls.
 * A first request without an id_token stores a random state and nonce in the session and redirects
 * to the authorization endpoint. The provider then form-posts the id_token back to this filter.
 * After both values are checked, the id_token is exchanged for access and refresh tokens. The
 * access token then drives three GET calls (profile, accounts, user entitlements) that yield the
 * principal name for a UsernamePasswordAuthenticationToken. One static pooled HTTP client and the
 * static credentials are shared by every instance and by the public GET/POST/PATCH helpers, which
 * return a TFSResponse or null on error.
 */
package com.bradevan.safe.init;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class JiraOAuth2Filter extends AbstractAuthenticationProcessingFilter{

	/**
	 * Looks up an existing SecureUser by the principal name found at the end of the REST calls.
	 */
	private CustomAuthenticationProvider customAuthenticationProvider;
	
	/**
	 * Parses every JSON response into untyped Maps, so nested objects come back as Maps and arrays
	 * as ArrayLists.
	 */
	private static Gson gson = new GsonBuilder().create();

	private static CloseableHttpClient httpclient ;

	private static PoolingHttpClientConnectionManager connManager ;

	private static final Logger LOGGER  = LoggerFactory.getLogger(JiraOAuth2Filter.class);

	private UserRepository userRepository;

	private static String tokenUrl = "https://login.microsoftonline.com/TENANT_ID/oauth2/token";

    private static String authUrl = "https://login.microsoftonline.com/TENANT_ID/oauth2/authorize";

	private static String clientId;

	private static String clientSec;

	private static String redirectUrl;

	/**
	 * Session keys are prefixed with the class name so they cannot collide with other session
	 * attributes.
	 */
	private static final String STATE_ATTRIBUTE = JiraOAuth2Filter.class.getName() + ".state";

	private static final String NONCE_ATTRIBUTE = JiraOAuth2Filter.class.getName() + ".nonce";

	private static final SecureRandom RANDOM = new SecureRandom();



	static{
		connManager = 
				new PoolingHttpClientConnectionManager();
		// The pool allows at most 1000 open connections in total and 50 to any one route.
		connManager.setMaxTotal(1000);
		connManager.setDefaultMaxPerRoute(50);
		httpclient = HttpClients.custom().setConnectionManager(connManager).build();

	}

	/**
	 * Sends 100 GET requests through the shared client and logs the pool statistics after each
	 * one.
	 */
	public static void main(String[] args){

		try{

			for(int i = 0; i < 100; i++){
				HttpGet get = new HttpGet("https://google.com/" + i);

				get.addHeader("Authorization", "access-token");

				get.addHeader("Content-type", "application/json-patch+json");
				httpclient.execute(get);
				LOGGER.debug("&&&&&&&&&&&& :" +connManager.getTotalStats() +": &&&&&&&&&&&&&");
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public JiraOAuth2Filter(String path,CustomAuthenticationProvider customAuthenticationProvider) {
		// The path given to the parent filter decides which requests reach attemptAuthentication.
		super(path);
		this.customAuthenticationProvider = customAuthenticationProvider;
	}


	/**
	 * Synchronized, so one instance handles a single request at a time. A null return tells the
	 * parent filter that the response has already been handled, so no success handler runs.
	 */
	@Override
	public synchronized Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) 
			{		

		// A refresh token already in the current context means the account is linked, so the
		// request just goes to the root page.
		if (UserContextUtil.getUserContext() != null && 
				UserContextUtil.getUserContext().getUserContextDTO().getContextMap().get("tfs_refresh_token") != null) 
		{
			try {
				response.sendRedirect("/");
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			return null;
		}

		String id_token = request.getParameter("id_token");

		if(PropertyValidator.isValid(id_token))
		{
			// getSession(false) creates no session, so a callback with no session keeps both
			// expected values null and is rejected.
			HttpSession session = request.getSession(false);
			String expectedState = null;
			String expectedNonce = null;
			if (session != null) {
				expectedState = (String) session.getAttribute(STATE_ATTRIBUTE);
				expectedNonce = (String) session.getAttribute(NONCE_ATTRIBUTE);
				// Both values are removed before the comparison, so each state/nonce pair works
				// for one callback only, whether the check passes or fails.
				session.removeAttribute(STATE_ATTRIBUTE);
				session.removeAttribute(NONCE_ATTRIBUTE);
			}
			if (expectedState == null || !expectedState.equals(request.getParameter("state"))
					|| expectedNonce == null || !expectedNonce.equals(getNonceClaim(id_token))) {
				throw new BadCredentialsException("Invalid authorization response");
			}

			Map<?, ?> resultMap = null;

			try {
				// The id_token itself is sent as the assertion of a jwt-bearer grant, and any
				// failure becomes an AuthenticationServiceException.
				resultMap = getAccessToken("jwt-bearer", id_token);

			} catch (Exception e) {

				LOGGER.error(StringUtils.getTraceString(e));
				throw new AuthenticationServiceException("Unable to obtain access token", e);
			}

			// String.valueOf turns a missing key into the text "null" rather than a null
			// reference.
			String access_token = String.valueOf(resultMap.get("access_token"));

			String refresh_token = String.valueOf(resultMap.get("refresh_token")); 

			// When a user is already logged in, the tokens are only attached to that context. No
			// new Authentication is produced.
			if (UserContextUtil.getUserContext() !=null) {

				//save the refresh token to context.
				setTokenInContext(refresh_token);

				try {
					response.sendRedirect("/tfsgettest");
				} catch (IOException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				return null;
			}

			// The profile's "id" is the user id used as the owner filter and the entitlement key
			// in the next two calls.
			String userInfoJson = executeGetRequest("https://app.vssps.visualstudio.com/_apis/profile/profiles/me?api-version=4.1","Bearer "+access_token).getContent();

			LOGGER.debug("userInfoJson -- >"+userInfoJson);

			Map<?, ?> userInfoMap = gson.fromJson(userInfoJson, Map.class);

			String userId = String.valueOf(userInfoMap.get("id"));

			String companyInfoJson = executeGetRequest("https://app.vssps.visualstudio.com/_apis/accounts?ownerId="+userId+"&api-version=4.1","Bearer "+access_token).getContent();

			LOGGER.debug("companyInfoJson -- >"+companyInfoJson);
			
			Map<?, ?> companyInfoMap = gson.fromJson(companyInfoJson, Map.class);

			// Only the first account in the "value" array is used, and an empty array rejects the
			// login.
			ArrayList<?> accounts = (ArrayList<?>)companyInfoMap.get("value");
			if (accounts.isEmpty()) {
				throw new BadCredentialsException("No account found for user");
			}
			String companyId = String.valueOf(((Map)accounts.get(0)).get("accountName"));

			String principalInfoJson = executeGetRequest("https://vsaex.dev.azure.com/"+companyId+"/_apis/userentitlements/"+userId+"?api-version=4.1-preview.1","Bearer "+access_token).getContent();

			LOGGER.debug("principalInfoJson -- >"+principalInfoJson);

			Map<?, ?> principalInfoMap = gson.fromJson(principalInfoJson, Map.class);

			// The principalName serves as both the login name and the email of a newly built user.
			String principal = String.valueOf(((Map)principalInfoMap.get("user")).get("principalName"));
			
			String displayName = String.valueOf(((Map)principalInfoMap.get("user")).get("displayName"));

			SecureUser secureUser = customAuthenticationProvider.getUserContext(principal);

			// A user with no existing record gets a SecureUser with an empty password and an info
			// map holding only name and email.
			if(secureUser == null) 
			{
				secureUser = new SecureUser(principal,"");

				Map<Object, Object> infoMap = new HashMap<>();

				infoMap.put("name",displayName);

				infoMap.put("email",principal);

				secureUser.setOauthInfoMap(infoMap);
			}

			// The "tfs" flag and the refresh token are stored only when the user has a context
			// DTO.
			if(secureUser.getUserContextDTO() != null)
			{
				secureUser.getUserContextDTO().getContextMap().put("tfs", "true");

				secureUser.getUserContextDTO().getContextMap().put("tfs_refresh_token", refresh_token);


			}

			UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken
			= new UsernamePasswordAuthenticationToken(secureUser, "",
					secureUser.getAuthorities());

			return usernamePasswordAuthenticationToken;

		}
		else 
		{
			// This branch starts the flow. The two values are URL-safe base64 and need no escaping
			// in the query string below.
			String state = generateRandomValue();

			String nonce = generateRandomValue();

			HttpSession session = request.getSession(true);
			session.setAttribute(STATE_ATTRIBUTE, state);
			session.setAttribute(NONCE_ATTRIBUTE, nonce);

			// response_mode=form_post makes the provider POST the id_token and state back to this
			// filter's path.
			String newLocal = authUrl+"?client_id="+clientId+"&response_type=id_token&response_mode=form_post&state="+state+"&scope=openid&nonce="+nonce+"&redirect_uri="+redirectUrl;

			try {
				response.sendRedirect(newLocal);
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		return null;
	}

	/**
	 * 32 random bytes give 256 bits, which encode to 43 base64url characters once padding is
	 * dropped.
	 */
	private static String generateRandomValue() {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * An id_token has the form header.payload.signature, and only the payload part is decoded. Too
	 * few parts, bad base64 or bad JSON all return null, which then fails the nonce comparison.
	 */
	private static String getNonceClaim(String idToken) {
		String[] parts = idToken.split("\\.");
		if (parts.length < 2) {
			return null;
		}
		try {
			String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
			Map<?, ?> claims = gson.fromJson(payload, Map.class);
			Object nonce = claims != null ? claims.get("nonce") : null;
			return nonce != null ? String.valueOf(nonce) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void setTokenInContext(String token){


		// Requires a non-null user context; the caller checks for one first.
		UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("tfs_refresh_token", token);


	}


	/**
	 * A grant type of "refresh_token" is sent as is, and any other value gets a URN prefix:
	 * "jwt-bearer" becomes "urn:ietf:params:oauth:grant-type:jwt-bearer". The client secret
	 * travels as the client_assertion field and accessCode as the assertion.
	 */
	public static Map<?, ?> getAccessToken(String grandType,String accessCode) throws Exception{

		HttpPost httppost = new HttpPost(tokenUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>(2);

		params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
		params.add(new BasicNameValuePair("client_assertion", clientSec));

		if(grandType.equals("refresh_token"))
			params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		else
			params.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:"+grandType));
		params.add(new BasicNameValuePair("assertion", accessCode));
		params.add(new BasicNameValuePair("redirect_uri", redirectUrl));

		UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8"); 

		httppost.setEntity(urlEncodedFormEntity);

		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

		CloseableHttpResponse postResponse = httpclient.execute(httppost);

		HttpEntity entity = postResponse.getEntity();

		try(InputStream instream = entity.getContent()){
			Map<?, ?> resultMap = gson.fromJson(convertStreamToString(instream), Map.class);
			// As a side effect, the refresh token is stored in any current user context, before
			// the caller stores it again.
			if (UserContextUtil.getUserContext() != null) {
				UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("tfs_refresh_token", resultMap.get("refresh_token"));
			}
			postResponse.close();

			return resultMap;
		}
	}
	
	/**
	 * Lines are joined with no separator, so line breaks in the body are lost; JSON parsing does
	 * not depend on them.
	 */
	static String convertStreamToString(java.io.InputStream is) {
	    try {
	    	BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	    	return br.lines().collect(Collectors.joining());
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }
		return null;
	}

	/**
	 * accessToken is the whole Authorization header value, such as "Bearer " plus the token. The
	 * finally block closes the response so its connection returns to the pool, and an IOException
	 * yields null.
	 */
	public static TFSResponse executeGetRequest(String url, String accessToken){

		HttpGet get = new HttpGet(url);

		get.addHeader("Authorization", accessToken); 

		get.addHeader("Content-type", "application/json-patch+json");

		CloseableHttpResponse response = null;
		
		try{
		
			response = httpclient.execute(get);

			Integer status = response.getStatusLine().getStatusCode();

			String content = convertStreamToString(response.getEntity().getContent());

			TFSResponse tFSResponse = new TFSResponse();

			tFSResponse.setContent(content);

			tFSResponse.setStatusCode(status);

			return tFSResponse;
		}catch(IOException ex){

			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
		finally{
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a JSON-patch body and also records the reason phrase. Any exception is logged and
	 * yields null.
	 */
	public static TFSResponse executePatchRequest(String url, String accessToken, String body){

		HttpPatch post = new HttpPatch(url);

		CloseableHttpResponse postResponse = null;

		try {
			StringEntity entity = new StringEntity(body,"UTF-8");
			post.setEntity(entity);
			post.setHeader("Content-type", "application/json-patch+json");
			post.addHeader("Authorization", accessToken);

			postResponse = httpclient.execute(post);

			Integer status = postResponse.getStatusLine().getStatusCode();

			String reason = postResponse.getStatusLine().getReasonPhrase();

			String content = convertStreamToString(postResponse.getEntity().getContent());

			TFSResponse tFSResponse = new TFSResponse();

			tFSResponse.setContent(content);

			tFSResponse.setReason(reason);

			tFSResponse.setStatusCode(status);

			return tFSResponse;

		}catch(Exception ex){

			LOGGER.error("Error while sending email :"+StringUtils.getTraceString(ex));

			return null;
		}
		finally{
			try {
				if (postResponse != null) {
					postResponse.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same as the patch helper but with a plain JSON content type and no reason phrase.
	 */
	public static TFSResponse executePostRequest(String url, String accessToken, String body){

		HttpPost post = new HttpPost(url);

		CloseableHttpResponse postResponse = null;

		try {
			StringEntity entity = new StringEntity(body,"UTF-8");
			post.setEntity(entity);
			post.setHeader("Content-type", "application/json");
			post.addHeader("Authorization", accessToken);

			postResponse = httpclient.execute(post);

			Integer status = postResponse.getStatusLine().getStatusCode();

			String content = convertStreamToString(postResponse.getEntity().getContent());

			TFSResponse tFSResponse = new TFSResponse();

			tFSResponse.setContent(content);

			tFSResponse.setStatusCode(status);

			return tFSResponse;

		}catch(Exception ex){

			LOGGER.error("Error while sending email :"+StringUtils.getTraceString(ex));

			return null;
		}
		finally{
			try {
				if (postResponse != null) {
					postResponse.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * @param clientId the clientId to set
	 */
	public static void setClientId(String clientId) {
		// The value is static, so it applies to every instance and to the static token exchange,
		// and it must be set before the first login redirect.
		JiraOAuth2Filter.clientId = clientId;
	}

	/**
	 * @param clientSec the clientSec to set
	 */
	public static void setClientSec(String clientSec) {
		// Sent as the client_assertion field in every token request.
		JiraOAuth2Filter.clientSec = clientSec;
	}

	/**
	 * @param redirectUrl the redirectUrl to set
	 */
	public static void setRedirectUrl(String redirectUrl) {
		// Used both in the authorization redirect and in the token request.
		JiraOAuth2Filter.redirectUrl = redirectUrl;
	}

	/**
	 * @return the userRepository
	 */
	public UserRepository getUserRepository() {
		return userRepository;
	}

	/**
	 * @param userRepository the userRepository to set
	 */
	public void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
	}


}
