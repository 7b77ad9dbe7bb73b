/*
 * Runs an OAuth2 authorization-code login against an Okta org in two passes through the same
 * filter path. A request without a code gets a fresh random state stored in the session and is
 * redirected to the authorize endpoint. The callback carrying a code must return that state; the
 * code is then exchanged for an access token at the token endpoint, the userinfo endpoint is read
 * with that token, and an authenticated token is built for the user. Endpoints and client
 * credentials are re-read from the first "okta" Oauth2Config row on every call. One Gson and one
 * HTTP client are static and shared by every instance.
 */
package com.bradevan.safe.init;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.persistence.entity.Oauth2Config;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.Oauth2ConfigRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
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

public class OktaOauth2Filter extends AbstractAuthenticationProcessingFilter {

    /**
     * Looks up an existing user context by email on the callback.
     */
    private CustomAuthenticationProvider customAuthenticationProvider;

    /**
     * Parses the token and userinfo JSON replies into untyped maps.
     */
    private static Gson gson = new GsonBuilder()
            .create();

    /**
     * A single minimal HTTP client shared by all instances and all of the static request helpers.
     */
    private static HttpClient httpclient = HttpClients.createMinimal();
    private static final Logger LOGGER = LoggerFactory.getLogger(OktaOauth2Filter.class);
    private UserRepository userRepository;
    private Oauth2ConfigRepository oauth2ConfigRepository;
    /**
     * In a URL query "+" stands for a space, so this asks for the three scopes openid, profile and
     * email.
     */
    private static String scope = "openid+profile+email";
    /**
     * The class name prefix keeps this session key apart from attributes set by other code.
     */
    private static final String STATE_ATTRIBUTE = OktaOauth2Filter.class.getName() + ".state";
    /**
     * A cryptographic source, so the state values sent to the browser cannot be predicted.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * path is the processing URL given to the parent filter, which calls attemptAuthentication
     * only for requests that match it.
     */
    public OktaOauth2Filter(String path, CustomAuthenticationProvider customAuthenticationProvider) {
        super(path);
        this.customAuthenticationProvider = customAuthenticationProvider;

    }

    /**
     * synchronized makes concurrent logins through one filter instance run one after another.
     */
    @Override
    public synchronized Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {


        String code = request.getParameter("code");
        String tokenUrl = null;
        String authUrl = null;
        String clientId = null;
        String clientSec = null;
        String redirectUrl = null;

        String oktaDomain = null;

        // Only the first matching row is used; when no valid row exists, every URL and credential
        // below stays null.
        List<Oauth2Config> oauth2ConfigList = oauth2ConfigRepository.findByProvider("okta");

        if (PropertyValidator.isValid(oauth2ConfigList)) {

            Oauth2Config oauth2Config = oauth2ConfigList.get(0);

            oktaDomain = oauth2Config.getDomain() + ".okta.com";
            tokenUrl = "https://" + oktaDomain + "/oauth2/v1/token";
            authUrl = "https://" + oktaDomain + "/oauth2/v1/authorize";

            clientId = oauth2Config.getClientId();

            clientSec = oauth2Config.getClientSecret();

            redirectUrl = oauth2Config.getRedirectUrl();
        }


        // A code parameter marks the callback from Okta; its absence starts a new login.
        if (PropertyValidator.isValid(code)) {
            // getSession(false) creates no session on a callback; without one, expectedState stays
            // null and the check below rejects the request.
            HttpSession session = request.getSession(false);
            Object expectedState = null;
            if (session != null) {
                expectedState = session.getAttribute(STATE_ATTRIBUTE);
                // The state is removed before it is compared, so each value can be used only once,
                // even when the check fails.
                session.removeAttribute(STATE_ATTRIBUTE);
            }
            String returnedState = request.getParameter("state");
            // A missing state on either side or any mismatch ends the login with an authentication
            // failure.
            if (expectedState == null || returnedState == null || !expectedState.equals(returnedState)) {
                throw new BadCredentialsException("Invalid OAuth2 state parameter");
            }
            Map<?, ?> resultMap = null;
            try {
                // Any exception from the exchange is logged and leaves resultMap null, which the
                // next check turns into BadCredentialsException.
                resultMap = OktaOauth2Filter.getAccessToken(code, clientId, clientSec, redirectUrl, tokenUrl);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            if (resultMap == null || resultMap.get("access_token") == null) {
                throw new BadCredentialsException("Unable to obtain OAuth2 access token");
            }
            String access_token = String.valueOf(resultMap.get("access_token"));

            // The argument is the full Authorization header value; on an I/O error the helper
            // returns null, Gson then yields null and the check below rejects it.
            String userInfoJson = OktaOauth2Filter.executeGetRequest("https://" + oktaDomain + "/oauth2/v1/userinfo", "Bearer " + access_token);
            LOGGER.debug("userInfoJson -- >" + userInfoJson);

            Map<?, ?> userInfoMap = gson.fromJson(userInfoJson, Map.class);
            if (userInfoMap == null || userInfoMap.get("email") == null) {
                throw new BadCredentialsException("Unable to obtain OAuth2 user info");
            }

            String email = String.valueOf(userInfoMap.get("email"));

            // String.valueOf turns a missing claim into the four-letter text "null", so absent
            // name fields are stored as that string.
            String displayName = String.valueOf(userInfoMap.get("name"));

            String givenName = String.valueOf(userInfoMap.get("given_name"));

            String FamilyName = String.valueOf(userInfoMap.get("family_name"));

            // A known user keeps their stored context; the OAuth profile map is attached only to a
            // new SecureUser for an unknown email.
            SecureUser secureUser = customAuthenticationProvider.getUserContext(email);

            if (secureUser == null) {
                secureUser = new SecureUser(email, "");
                Map<Object, Object> infoMap = new HashMap<>();
                infoMap.put("name", displayName);
                infoMap.put("email", email);
                infoMap.put("firstName", givenName);
                infoMap.put("lastName", FamilyName);
                secureUser.setOauthInfoMap(infoMap);
            }

            // The three-argument constructor marks the token as authenticated; the credentials are
            // left empty.
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(secureUser, "", secureUser.getAuthorities());

            return usernamePasswordAuthenticationToken;
        } else {
            // The state must reach the callback, so getSession() creates a session here when none
            // exists.
            String state = newState();
            request.getSession().setAttribute(STATE_ATTRIBUTE, state);
            // The state is URL-safe Base64 and needs no escaping; the other values are appended
            // exactly as stored.
            String newLocal = authUrl + "?client_id=" + clientId + "&response_type=code&state=" + state + "&scope=" + scope + "&redirect_uri=" + redirectUrl;
            try {
                response.sendRedirect(newLocal);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            // Returning null tells the parent filter that authentication is still in progress and
            // the response has already been written.
            return null;
        }
    }

    /**
     * Sends the client credentials, grant type, redirect URI and code as a form POST and returns
     * the parsed JSON reply; any failure propagates to the caller.
     */
    public static Map<?, ?> getAccessToken(String accessCode, String clientId, String clientSec, String redirectUrl, String tokenUrl) throws Exception {

        HttpPost httppost = new HttpPost(tokenUrl);

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSec));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("redirect_uri", redirectUrl));
        params.add(new BasicNameValuePair("code", accessCode));

        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
        httppost.setEntity(urlEncodedFormEntity);

        HttpResponse postResponse = httpclient.execute(httppost);

        HttpEntity entity = postResponse.getEntity();

        Map<?, ?> resultMap = null;
        // try-with-resources closes the reply stream once the body has been read.
        try (InputStream instream = entity.getContent()) {

            resultMap = gson.fromJson(OktaOauth2Filter.convertStreamToString(instream), Map.class);

        }

        return resultMap;

    }


    /**
     * The "\A" delimiter makes the whole stream one token; an empty stream gives "", which Gson
     * parses to null.
     */
    static String convertStreamToString(java.io.InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * 32 random bytes are 256 bits; unpadded URL-safe Base64 encodes them as 43 characters.
     */
    private static String newState() {
        byte[] bytes = new byte[32];
        STATE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * accessToken is used as the whole Authorization header, for example "Bearer abc"; returns the
     * reply body as text, or null on an I/O error.
     */
    public static String executeGetRequest(String url, String accessToken) {

        HttpGet get = new HttpGet(url);
        get.addHeader("Authorization", accessToken);
        get.addHeader("Content-type", "application/json-patch+json");

        HttpResponse getResponse;
        try {
            getResponse = httpclient.execute(get);

            return convertStreamToString(getResponse.getEntity().getContent());

        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return null;
    }

    /**
     * Posts body with the given Authorization header and returns the reply text; any exception is
     * logged and gives null.
     */
    public static <T> String executePostRequest(String url, String accessToken, String body) {

        HttpPost post = new HttpPost(url);

        try {
            // StringEntity's default content type is overridden by the header set below.
            StringEntity entity = new StringEntity(body);
            post.setEntity(entity);
            post.setHeader("Content-type", "application/json-patch+json");
            post.addHeader("Authorization", accessToken);


            HttpResponse postResponse = httpclient.execute(post);

            return convertStreamToString(postResponse.getEntity().getContent());


        } catch (Exception ex) {
            LOGGER.error(("Error while sending email :" + StringUtils.getTraceString(ex)));
        }
        return null;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public void setUserRepository(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    public Oauth2ConfigRepository getOauth2ConfigRepository() {
        return oauth2ConfigRepository;
    }

    /**
     * Must be set before the first request, since attemptAuthentication reads from this repository
     * on every call.
     */
    public void setOauth2ConfigRepository(Oauth2ConfigRepository oauth2ConfigRepository) {
        this.oauth2ConfigRepository = oauth2ConfigRepository;
    }
}
