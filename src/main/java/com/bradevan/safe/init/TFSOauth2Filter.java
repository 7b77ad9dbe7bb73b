/*
 * Runs a sign-in flow against an external OAuth2/OpenID identity provider inside the Spring
 * Security filter chain. It also holds one shared pooled HTTP client, used by this flow and by any
 * caller of the static GET, POST and PATCH helpers. A request without an id_token stores a random
 * state and nonce in the session and redirects the browser to the authorize endpoint. The
 * form-posted reply is checked against those values, its id_token is exchanged for access and
 * refresh tokens, and three chained GETs build the authenticated user. The static setters for
 * clientId, clientSec and redirectUrl must run before the first request.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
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

public class TFSOauth2Filter extends AbstractAuthenticationProcessingFilter{

	/**
	 * Used only to look up an existing SecureUser by principal name.
	 */
	private CustomAuthenticationProvider customAuthenticationProvider;
	private static Gson gson = new GsonBuilder().create();
	/**
	 * Built once in the static block and shared by every instance and every static helper; if that
	 * block fails, it stays null and every later execute call throws.
	 */
	private static CloseableHttpClient httpclient;
	private static PoolingHttpClientConnectionManager connManager;
	private static final Logger LOGGER = LoggerFactory.getLogger(TFSOauth2Filter.class);
	private UserRepository userRepository;

	private static String tokenUrl = "https://login.microsoftonline.com/YOUR_TENANT_ID/oauth2/token";
	private static String authUrl = "https://login.microsoftonline.com/YOUR_TENANT_ID/oauth2/authorize";

	static {

    	try{
	    // Use the platform's default trust store and hostname verification
	    SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
	    
	    // Set connection pool details
	    connManager = new PoolingHttpClientConnectionManager(
	    		RegistryBuilder.<ConnectionSocketFactory> create()
	            .register("http", PlainConnectionSocketFactory.INSTANCE)
	            .register("https", sslsf)
	            .build()
	    );
		// Caps the pool at 1000 connections in total and 50 per host, so a 51st concurrent request
		// to one host waits for a connection to be released.
		connManager.setMaxTotal(1000);
		connManager.setDefaultMaxPerRoute(50);
		httpclient = HttpClients.custom()
							.setSSLSocketFactory(sslsf)
							.setConnectionManager(connManager)
							.build();
		
    	}catch(Exception ex){
    		// The failure is only logged, so class loading still succeeds with no client.
    		LOGGER.error(StringUtils.getTraceString(ex));
    	}

	}
	
    /**
     * Set through the static setters below, so one value applies to every filter instance.
     */
    private static String clientId;
    private static String clientSec;
    private static String redirectUrl;
	
    
    /**
     * Sends 1000 GETs one after another through the shared client and logs pool statistics after
     * each. Each response is closed so its connection returns to the pool. The first exception
     * ends the loop.
     */
    public static void main(String args[]){
    	try{
	    	for(int i=0;i<1000;i++){
		    	HttpGet get = new HttpGet("https://untrusted-root.badssl.com/");
		    	get.addHeader("Authorization", "access-token");
				get.addHeader("Content-type", "application/json-patch+json");
		        CloseableHttpResponse httpresponse = httpclient.execute(get);
				LOGGER.debug("&&&&&&&&&&&& :"+connManager.getTotalStats()+": &&&&&&&&&&&&&");
		        httpresponse.close();
	    	}
    	}catch(Exception ex){
    		
    		ex.printStackTrace();
    	}
    }

     /**
      * The superclass calls attemptAuthentication only for requests that match path.
      */
     public TFSOauth2Filter(String path, CustomAuthenticationProvider customAuthenticationProvider) {
         super(path);
         this.customAuthenticationProvider = customAuthenticationProvider;
     }

    /**
     * Returning null tells the superclass that authentication is not finished, because a redirect
     * has been sent; a returned token completes it. The method is synchronized, so sign-ins
     * through one instance run one at a time, including their outbound HTTP calls.
     */
    @Override
    public synchronized Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {
    	   	
     	// New values are made on every call but are used only by the redirect branch, which stores
     	// them to be matched when the reply comes back.
     	String state = UUID.randomUUID().toString();
    	String nonce = UUID.randomUUID().toString();

     	// A context that already holds a refresh token means the account is linked, so the user
     	// goes to the root page without another round trip.
     	if(UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getUserContextDTO().getContextMap().get("tfs_refresh_token") != null){
     		try {
				response.sendRedirect("/");
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
     		return null;
     	}
    	
     	String id_token = request.getParameter("id_token");
		
		if(PropertyValidator.isValid(id_token)){
			// getSession(false) avoids creating an empty session for a reply that arrives without
			// one; both expected values then stay null and the check below rejects it.
			HttpSession session = request.getSession(false);
			Object expectedState = session != null ? session.getAttribute("tfs_oauth_state") : null;
			Object expectedNonce = session != null ? session.getAttribute("tfs_oauth_nonce") : null;
			// Removed before comparing so that each state and nonce pair works once; replaying the
			// same reply finds nulls and fails.
			if(session != null){
				session.removeAttribute("tfs_oauth_state");
				session.removeAttribute("tfs_oauth_nonce");
			}
			// Both checks must pass: state against the request parameter, and nonce against the
			// claim inside id_token. A token carrying another nonce is rejected even when state
			// matches.
			if(expectedState == null || !expectedState.equals(request.getParameter("state"))
					|| expectedNonce == null || !expectedNonce.equals(getIdTokenNonce(id_token))){
				throw new BadCredentialsException("Invalid authentication response");
			}
					
			Map<?, ?> resultMap = null;
			try {
				// The id_token is sent as the assertion with grant type
				// urn:ietf:params:oauth:grant-type:jwt-bearer.
				resultMap = getAccessToken("jwt-bearer", id_token);
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				throw new AuthenticationServiceException("Unable to obtain access token", e);
			}
						
			// String.valueOf turns a missing key into the text "null", not a null reference.
			String access_token = String.valueOf(resultMap.get("access_token"));
			String refresh_token = String.valueOf(resultMap.get("refresh_token"));
			
			// A user who is already signed in is only linking the account: the refresh token goes
			// into their context, they are redirected, and no new Authentication is made.
			if(UserContextUtil.getUserContext() != null){
			setTokenInContext(refresh_token);
				try {
					response.sendRedirect("/tfsgettest");
				} catch (IOException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				return null;
			}
			
			//get profileId
			String userInfoJson = executeGetRequest("https://app.vssps.visualstudio.com/_apis/profile/profiles/me?api-version=4.1","Bearer "+access_token).getContent();
			LOGGER.debug("userInfoJson -- >"+userInfoJson);
			Map<?,?> userInfoMap = gson.fromJson(userInfoJson, Map.class);
			String userId = String.valueOf(userInfoMap.get("id"));
			
			//get accountName(orgName)
			String companyInfoJson = executeGetRequest("https://app.vssps.visualstudio.com/_apis/accounts?ownerId="+userId+"&api-version=4.1","Bearer "+access_token).getContent();
			LOGGER.debug("companyInfoJson -- >"+companyInfoJson);
			Map<?,?> companyInfoMap = gson.fromJson(companyInfoJson, Map.class);
			ArrayList<?> accounts = (ArrayList<?>)companyInfoMap.get("value");
			// Only the first account is used; an empty list ends the sign-in.
			if (accounts.isEmpty()) {
				throw new BadCredentialsException("No account found for user");
			}
			String companyId = String.valueOf(((Map)accounts.get(0)).get("accountName"));
			
			//get principalName(email ID)
			String principalInfoJson = executeGetRequest("https://vsaex.dev.azure.com/"+companyId+"/_apis/userentitlements/"+userId+"?api-version=4.1-preview.1","Bearer "+access_token).getContent();
			LOGGER.debug("principalInfoJson -- >"+principalInfoJson);
			Map<?,?> principalInfoMap = gson.fromJson(principalInfoJson, Map.class);
			// principalName becomes the login name. Both values come from the nested "user"
			// object.
			String principal = String.valueOf(((Map)(principalInfoMap.get("user"))).get("principalName"));
			String displayName = String.valueOf(((Map)(principalInfoMap.get("user"))).get("displayName"));

		  	// The principal name is looked up first; only when no user is found is one built below
		  	// from the provider's data.
		  	SecureUser secureUser = customAuthenticationProvider.getUserContext(principal);
	    	
	    	// An unknown user gets a SecureUser with an empty password, and an info map that
	    	// carries the display name and the email.
	    	if(secureUser == null){
	    		secureUser = new SecureUser(principal, "");
	        	Map<Object, Object> infoMap = new HashMap<>();
	        	infoMap.put("name", displayName);
	        	infoMap.put("email", principal);
	        	secureUser.setOauthInfoMap(infoMap);
	    	}
	    	
	    	// The tfs flag and the refresh token are stored only when the user has a context DTO.
	    	if(secureUser.getUserContextDTO() != null){
	   			secureUser.getUserContextDTO().getContextMap().put("tfs", "true");
	   			secureUser.getUserContextDTO().getContextMap().put("tfs_refresh_token", refresh_token);
	    	}
	    	
	        // The credentials are an empty string; the authorities come from SecureUser.
	        return new UsernamePasswordAuthenticationToken(secureUser, "", secureUser.getAuthorities());
	        
			
		}
		else{

			// getSession() creates a session when needed, so state and nonce survive until the
			// provider's reply.
			HttpSession session = request.getSession();
			session.setAttribute("tfs_oauth_state", state);
			session.setAttribute("tfs_oauth_nonce", nonce);
			// response_mode=form_post makes the provider POST id_token and state back to
			// redirectUrl, which must reach this filter's path. Parts are joined without
			// URL-encoding: UUIDs need none, but clientId and redirectUrl must already be
			// URL-safe.
			String newLocal = authUrl+"?client_id="+clientId+"&response_type=id_token&response_mode=form_post&state="+state+"&scope=openid&nonce="+nonce+"&redirect_uri="+redirectUrl;
			try {
				response.sendRedirect(newLocal);
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			return null;
		}
         
    }

	/**
	 * Requires a non-null user context; the only caller checks this first.
	 */
	private void setTokenInContext(String token){
		UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("tfs_refresh_token",token);
	}

	/**
	 * Reads the nonce claim from the second dot-separated, base64url-encoded part of the token.
	 * Any failure, such as too few parts, bad base64 or a payload that is not JSON, returns null,
	 * which the caller treats as a mismatch.
	 */
	private static String getIdTokenNonce(String idToken){
		try {
			String[] parts = idToken.split("\\.");
			String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
			Object value = gson.fromJson(payload, Map.class).get("nonce");
			return value == null ? null : String.valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}

	
	/**
	 * Posts a client-assertion form to the token endpoint and returns the parsed JSON map whatever
	 * the HTTP status. "refresh_token" is sent as-is; any other grandType gets a prefix, so
	 * "jwt-bearer" becomes urn:ietf:params:oauth:grant-type:jwt-bearer. accessCode is sent as the
	 * assertion.
	 */
	public static Map<?, ?> getAccessToken(String grandType, String accessCode) throws Exception{

        HttpPost httppost = new HttpPost(tokenUrl);

        // The 2 is only the initial capacity; the list grows to five entries.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
        params.add(new BasicNameValuePair("client_assertion", clientSec));
        if(grandType.equals("refresh_token")){
        	params.add(new BasicNameValuePair("grant_type",  "refresh_token"));
        }
        else{
        	params.add(new BasicNameValuePair("grant_type",  "urn:ietf:params:oauth:grant-type:"+grandType));
        }
        params.add(new BasicNameValuePair("assertion",  accessCode));
        params.add(new BasicNameValuePair("redirect_uri",  redirectUrl));
        
        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
        httppost.setEntity(urlEncodedFormEntity);
        
        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

        CloseableHttpResponse postResponse = httpclient.execute(httppost);
        HttpEntity entity = null;

		entity = postResponse.getEntity();

		try (final InputStream instream = entity.getContent()) {
			Map<?,?> resultMap = (Map<?, ?>) gson.fromJson(convertStreamToString(instream),Map.class);
			
			// Any caller of this method, not only the filter, updates the current user's refresh
			// token when a context exists.
			if(UserContextUtil.getUserContext() != null)
			UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("tfs_refresh_token",resultMap.get("refresh_token"));
			
			postResponse.close();
			return resultMap;
		}

	}
	
	
	/**
	 * Joins the lines with no separator, so line breaks are dropped, which does not change how
	 * JSON parses. Returns null only if UTF-8 is reported as unsupported.
	 */
	public static String convertStreamToString(InputStream is) {

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			return br.lines().collect(Collectors.joining());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * accessToken is the whole Authorization header value, for example "Bearer " followed by the
	 * token. Any failure is returned as a response with status 500 instead of being thrown, and
	 * the finally block closes the response on both paths.
	 */
	public static TFSResponse executeGetRequest(String url, String accessToken) {
		
        HttpGet get = new HttpGet(url);
        get.addHeader("Authorization", accessToken);
		get.addHeader("Content-type", "application/json-patch+json");
        
        CloseableHttpResponse response = null;
        try {
         response = httpclient.execute(get);        
         Integer status = response.getStatusLine().getStatusCode();
         String content = convertStreamToString(response.getEntity().getContent());
         
         TFSResponse tFSResponse = new TFSResponse();
         tFSResponse.setContent(content);
         // The reason is set only when the status line passes isValid; it holds the full status
         // line, not just the phrase.
         if(PropertyValidator.isValid(response.getStatusLine()))
         tFSResponse.setReason(response.getStatusLine().toString());
         tFSResponse.setStatusCode(status);
         tFSResponse.setUrl(url);
         return tFSResponse;
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            TFSResponse tfsResponse = new TFSResponse();
            tfsResponse.setStatusCode(500);
            tfsResponse.setReason(PropertyValidator.isValid(e.getCause()) ? e.getCause().toString() : "Unknown error occurred");
            // Falls back to the cause's message when the exception has none.
            String content = e.getMessage() != null ? e.getMessage() : e.getCause().getMessage();
            tfsResponse.setContent(content);
            return tfsResponse;
	}finally {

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
	 * Unlike executeGetRequest, this returns null on any failure, so callers must check for null.
	 * Only the reason phrase is kept as the reason.
	 */
	public static TFSResponse executePatchRequest(String url, String accessToken, String body) {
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
	         tFSResponse.setUrl(url);
	         return tFSResponse;		    
		} catch (Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
	    } finally {
	       try {
	    	   if (postResponse != null) {
	    		   postResponse.close();
	    	   }
	       } catch (IOException e) {
	           e.printStackTrace();
	       } 
		}
	    
	    return null;
	}

	/**
	 * Same shape as executePatchRequest, but it sends plain JSON and leaves the reason unset; it
	 * also returns null on failure.
	 */
	public static TFSResponse executePostRequest(String url, String accessToken, String body) {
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
	         tFSResponse.setUrl(url);
	         return tFSResponse;		    
		} catch (Exception ex) {
			LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
	    } finally {
	       try {
	    	   if (postResponse != null) {
	    		   postResponse.close();
	    	   }
	       } catch (IOException e) {
	           e.printStackTrace();
	       } 
		}

	    return null;
	}

	/**
	 * Static, so one call configures every instance and the static token exchange.
	 */
	public static void setClientId(String clientId) {
		TFSOauth2Filter.clientId = clientId;
	}

	public static void setClientSec(String clientSec) {
		TFSOauth2Filter.clientSec = clientSec;
	}

	public static void setRedirectUrl(String redirectUrl) {
		TFSOauth2Filter.redirectUrl = redirectUrl;
	}

	public UserRepository getUserRepository() {
		return userRepository;
	}

	public void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
	}



     
 }
