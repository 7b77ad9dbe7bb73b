/*
 * Runs an OAuth 2.0 / OpenID Connect authorization-code login as a Spring Security processing
 * filter, and also offers static helpers that send GET, PATCH and POST requests with a
 * caller-supplied Authorization header. A request without a code parameter gets fresh state and
 * nonce values stored in the session and is redirected to the authorize endpoint. The callback
 * that carries a code checks the state, trades the code for tokens at the token endpoint, reads
 * claims from the ID token body, checks the nonce and builds an authentication token. The refresh
 * token is kept in the user context map under "tfs_refresh_token", and its presence short-circuits
 * later login attempts. Client id, secret and redirect URL are static, so the static setters must
 * run before any redirect or token call.
 */
package com.bradevan.safe.init;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

/**
 * Keeps no per-request state in fields; the HTTP client, Gson instance and client credentials are
 * static and shared by every instance and by the static helpers.
 */
public class TFSOauth2ADFilter2 extends AbstractAuthenticationProcessingFilter {


    /**
     * Used only to look up an existing SecureUser for the principal read from the ID token.
     */
    private CustomAuthenticationProvider customAuthenticationProvider;
    private static Gson gson = new GsonBuilder().create();
    /**
     * One minimal client is reused by the token exchange and all three request helpers.
     */
    private static HttpClient httpclient = HttpClients.createMinimal();
    private static final Logger LOGGER = LoggerFactory.getLogger(TFSOauth2ADFilter2.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Session keys are prefixed with the class name so they do not clash with other session
     * attributes.
     */
    private static final String OAUTH_STATE_ATTRIBUTE = TFSOauth2ADFilter2.class.getName() + ".state";
    private static final String OAUTH_NONCE_ATTRIBUTE = TFSOauth2ADFilter2.class.getName() + ".nonce";

    /**
     * Must be injected through setUserRepository before setTokenInContext runs, since that path
     * dereferences it.
     */
    private UserRepository userRepository;

    private static String tokenUrl = "https://login.microsoftonline.com/common/oauth2/v2.0//token";
    private static String authUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    private static String scope = "vso.build vso.code vso.connected_server vso.dashboards vso.entitlements vso.extension vso.extension.data vso.gallery vso.graph vso.identity vso.loadtest vso.machinegroup_manage vso.memberentitlementmanagement vso.notification_diagnostics vso.packaging vso.project vso.release vso.security_manage vso.serviceendpoint vso.symbols vso.taskgroups_read vso.test vso.tokenadministration vso.tokens vso.variablegroups_read vso.wiki vso.work";
    private static String clientId;
    private static String clientSec;
    private static String redirectUrl;

    public TFSOauth2ADFilter2(String path, CustomAuthenticationProvider provider) {

        super(path);
        this.customAuthenticationProvider = provider ;

    }



    /**
     * Synchronized, so all login attempts through this filter instance run one at a time.
     * Returning null tells the parent filter that the response has already been handled by a
     * redirect and no authentication result is ready yet.
     */
    @Override
    public synchronized Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {

        // A user whose context already holds a refresh token is sent to the root page without
        // repeating the login.
        if(UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getUserContextDTO().getContextMap().get("tfs_refresh_token") != null){
            try {
                response.sendRedirect("/");
            }catch (IOException e){
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return null;
        }


        String code = request.getParameter("code");
        if(PropertyValidator.isValid(code)){

            // getSession(false) means a callback with no existing session gets a null expected
            // state and is rejected below.
            HttpSession session = request.getSession(false);
            String expectedState = session != null ? (String) session.getAttribute(OAUTH_STATE_ATTRIBUTE) : null;
            String expectedNonce = session != null ? (String) session.getAttribute(OAUTH_NONCE_ATTRIBUTE) : null;
            // Both values are removed before the comparison, so each state and nonce can be used
            // once; a replayed callback finds them gone and fails the state check.
            if(session != null){
                session.removeAttribute(OAUTH_STATE_ATTRIBUTE);
                session.removeAttribute(OAUTH_NONCE_ATTRIBUTE);
            }
            if(expectedState == null || !expectedState.equals(request.getParameter("state"))){
                throw new BadCredentialsException("Invalid OAuth state");
            }

            Map<?,?> resultMap = null;
            Map<?,?> userInfoMap = null;
            try {
                resultMap = getAccessToken("authorization_code", code);
            }catch (Exception e){
                LOGGER.error(StringUtils.getTraceString(e));
            }
            String at = String.valueOf( resultMap.get("access_token"));
            String refresh_token = String.valueOf( resultMap.get("refresh_token"));
            String idToken = String.valueOf( resultMap.get("id_token"));

            if(PropertyValidator.isValid(idToken)){
                userInfoMap = getUserInfo(idToken);
            }

            // The nonce is compared only when claims were decoded from an ID token; a mismatch or
            // a missing stored nonce rejects the login.
            if(userInfoMap != null && (expectedNonce == null || !expectedNonce.equals(userInfoMap.get("nonce")))){
                throw new BadCredentialsException("Invalid OAuth nonce");
            }

            // An already logged-in user is linking an account rather than signing in: the refresh
            // token is stored and the user is redirected to /tfsgettest with no new
            // authentication.
            if(UserContextUtil.getUserContext() != null) {
                setTokenInContext(refresh_token);

                try {
                    response.sendRedirect("/tfsgettest");
                }catch (IOException e){
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                return null;
            }


            // preferred_username becomes both the principal and, for new users, the email entry.
            String principal = String.valueOf(userInfoMap.get("preferred_username"));
            String displayName = String.valueOf(userInfoMap.get("name"));

            SecureUser secureUser = customAuthenticationProvider.getUserContext(principal);
            // A principal unknown to the provider gets a SecureUser with an empty credential and
            // an info map holding only name and email.
            if(secureUser == null){
                secureUser = new SecureUser(principal, "");
                Map<Object,Object> infoMap = new HashMap<>();
                infoMap.put("name", displayName);
                infoMap.put("email", principal);

                secureUser.setOauthInfoMap(infoMap);

            }
            // The tfs flag and refresh token are recorded only when the user has a context DTO to
            // hold them.
            if(secureUser.getUserContextDTO() != null) {
                secureUser.getUserContextDTO().getContextMap().put("tfs", "true");
                secureUser.getUserContextDTO().getContextMap().put("tfs_refresh_token", refresh_token);
            }
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(secureUser, "", secureUser.getAuthorities());

            return usernamePasswordAuthenticationToken;
        }else{
            // State and nonce are independent random values; state is checked against the callback
            // parameter, nonce against the ID token claim.
            String state = newRandomValue();
            String nonce = newRandomValue();
            HttpSession session = request.getSession();
            session.setAttribute(OAUTH_STATE_ATTRIBUTE, state);
            session.setAttribute(OAUTH_NONCE_ATTRIBUTE, nonce);
            // response_mode=form_post makes the provider send code and state as POST parameters to
            // the redirect URL, which getParameter reads just as it reads query parameters.
            String newLocal = authUrl +"?client_id="+ clientId +"&response_type=code&response_mode=form_post&state="+state +"&prompt=select_account&scope=openid+offline_access+profile+email+user.read&nonce="+nonce+"&redirect_uri="+redirectUrl;

            try {
                response.sendRedirect(newLocal);
            }catch (IOException e){
                LOGGER.error(StringUtils.getTraceString(e));
            }

        }



        return null;

    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the value can go
     * straight into the redirect URL.
     */
    private static String newRandomValue() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeBase64URLSafeString(bytes);
    }

    /**
     * Writes the token into the current user's context map, reloading the user entity by the
     * logged-in id and saving it.
     */
    private void setTokenInContext(String token) {


        User user = userRepository.findById(UserContextUtil.getUserContext().getLoggedInUser().getId());
        UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("tfs_refresh_token", token);
        userRepository.save(user);

    }


    /**
     * When grandType is "refresh_token", the value is sent as the refresh_token parameter; any
     * other grant type sends it as code. For example ("authorization_code", "abc") posts
     * grant_type=authorization_code&code=abc with client_id, client_secret and redirect_uri. I/O
     * and parsing exceptions propagate to the caller.
     */
    public static Map<?,?> getAccessToken(String grandType, String accessCode) throws Exception {


        HttpPost httppost = new HttpPost(tokenUrl);
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        if(grandType.equals("refresh_token")){
            params.add(new BasicNameValuePair("grant_type", "refresh_token"));
            params.add(new BasicNameValuePair("refresh_token", accessCode));
        }else {
            params.add(new BasicNameValuePair("grant_type", grandType));
            params.add(new BasicNameValuePair("code", accessCode));

        }
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSec));
        params.add(new BasicNameValuePair("redirect_uri", redirectUrl));
        UrlEncodedFormEntity urlEncodedFormEntity =new UrlEncodedFormEntity(params, "UTF-8");
        httppost.setEntity(urlEncodedFormEntity);
        httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
        HttpResponse postResponse = httpclient.execute(httppost);
        HttpEntity entity = postResponse.getEntity();
        // Try-with-resources closes the response stream after the JSON body is parsed into a map.
        try (InputStream instream = entity.getContent()) {
            Map<?,?> resultMap = gson.fromJson(convertStreamToString(instream), Map.class);
            // If a user context exists, its stored refresh token is replaced by the one in this
            // response, so a refresh call also updates the stored token.
            if(UserContextUtil.getUserContext() != null)
            UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("tfs_refresh_token",resultMap.get("refresh_token"));
            return resultMap;

        }

    }


    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token; an empty stream yields "".
     */
    static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * accessToken is used as the entire Authorization header value, so the caller must include any
     * scheme prefix. Any HTTP status is returned with its body; only an IOException yields null.
     */
    public static TFSResponse executeGetRequest(String url, String accessToken){
        HttpGet get = new HttpGet(url);

        get.addHeader("Authorization", accessToken);
        get.addHeader("Content-type", "application/json-patch+json");

        try
        {
            HttpResponse response = httpclient.execute(get);
            Integer status = response.getStatusLine().getStatusCode();

            String content = convertStreamToString(response.getEntity().getContent());

            TFSResponse tFSResponse = new TFSResponse();
            tFSResponse.setContent(content);
            tFSResponse.setStatusCode(status);
            return tFSResponse;
        }
        catch (IOException e)
        {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }


    /**
     * Sends the body as a JSON Patch document and also records the reason phrase; any exception is
     * logged and yields null.
     */
    public static TFSResponse executePatchRequest(String url, String accessToken, String body){
        HttpPatch post = new HttpPatch(url);

        try
        {
            StringEntity entity = new StringEntity(body);
            post.setEntity(entity);
            post.setHeader("Content-type", "application/json-patch+json");
            post.addHeader("Authorization", accessToken);

            HttpResponse postResponse = httpclient.execute(post);
            Integer status = postResponse.getStatusLine().getStatusCode();
            String reason = postResponse.getStatusLine().getReasonPhrase();
            String content = convertStreamToString(postResponse.getEntity().getContent());

            TFSResponse tFSResponse = new TFSResponse();
            tFSResponse.setContent(content);
            tFSResponse.setReason(reason);
            tFSResponse.setStatusCode(status);
            return tFSResponse;
        }
        catch (Exception ex)
        {
            LOGGER.error("Error while sending email :"+ StringUtils.getTraceString(ex));
        }
        return null;
    }

    /**
     * Like the PATCH helper but with a plain JSON content type and without a reason phrase in the
     * result.
     */
    public static TFSResponse executePostRequest(String url, String accessToken, String body){
        HttpPost post = new HttpPost(url);

        try
        {
            StringEntity entity = new StringEntity(body);
            post.setEntity(entity);
            post.setHeader("Content-type", "application/json");
            post.addHeader("Authorization", accessToken);

            HttpResponse postResponse = httpclient.execute(post);
            Integer status = postResponse.getStatusLine().getStatusCode();
            String content = convertStreamToString(postResponse.getEntity().getContent());

            TFSResponse tFSResponse = new TFSResponse();
            tFSResponse.setContent(content);
            tFSResponse.setStatusCode(status);
            return tFSResponse;
        }
        catch (Exception ex)
        {
            LOGGER.error("Error while sending email :"+ StringUtils.getTraceString(ex));
        }
        return null;
    }

    /**
     * These setters write static fields, so a value applies to every filter instance and to
     * getAccessToken.
     */
    public static void setClientId(String clientId1){
        clientId = clientId1;
    }

    public static void setClientSec(String clientSec1){
        clientSec = clientSec1;
    }

    public static void setRedirectUrl(String redirectUrl1){
        redirectUrl = redirectUrl1;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public void setUserRepository(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Splits the token on dots into header, body and signature, decodes the first two with a
     * URL-safe Base64 decoder and parses the body JSON into a map. A token with fewer than three
     * segments throws ArrayIndexOutOfBoundsException.
     */
    private static Map getUserInfo(String jwtToken) {

        System.out.println("------------ Decode JWT ------------");
        String[] split_string = jwtToken.split("\\.");
        String base64EncodedHeader = split_string[0];
        String base64EncodedBody = split_string[1];
        String base64EncodedSignature = split_string[2];
        System.out.println("~~~~~~~~~ JWT Header ~~~~~~~");
        Base64 base64Url = new Base64(true);
        String header = new String(base64Url.decode(base64EncodedHeader));
        System.out.println("JWT Header : " + header);
        System.out.println("~~~~~~~~~ JWT Body ~~~~~~~");
        String body = new String(base64Url.decode(base64EncodedBody));
        System.out.println("JWT Body : "+body);

        // attemptAuthentication reads the nonce, preferred_username and name claims from this map.
        Map<?,?> userInfoMap = new Gson().fromJson(body, Map.class);

        return userInfoMap;

    }

}
