/*
 * Builds a LearnWorlds single-sign-on login URL for the currently authenticated user, and
 * separately returns the configured LearnWorlds base URL. Both public methods read their settings
 * through getLearnWorldsConfig, which takes them from the first thirdPartyAppConfig document.
 * loginUser then posts the user's email and full name to the admin SSO endpoint, using client-id
 * and bearer-token headers, and picks the login URL out of the reply. Most failures come back as a
 * ResponseEntity holding a message and status rather than as an exception.
 */
package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class LearnWorldsServiceImpl implements LearnWorldsService {

  private static final Logger LOGGER = LoggerFactory.getLogger(LearnWorldsServiceImpl.class);
  private final RestTemplate restTemplate;
  private final MongoTemplate mongoTemplate;
  private final Environment env;

  public LearnWorldsServiceImpl(RestTemplate restTemplate, MongoTemplate mongoTemplate,
      Environment env) {
    this.restTemplate = restTemplate;
    this.env = env;
    this.mongoTemplate = mongoTemplate;
  }

  @Override
  public ResponseEntity<Object> loginUser() throws Exception {

    // Requests whose principal is not a SecureUser, such as anonymous ones, get 401 before any
    // config lookup or network call.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication == null || !authentication.isAuthenticated()
        || !(authentication.getPrincipal() instanceof SecureUser)) {
      return new ResponseEntity<Object>("User not authenticated", HttpStatus.UNAUTHORIZED);
    }

    SecureUser secureUser = (SecureUser) authentication.getPrincipal();
    String email = null;
    String fullName = null;
    // The principal's username is sent as the email. Only the email is checked; the full name is
    // sent as the LearnWorlds username even if it is null.
    email = secureUser.getUsername();
    fullName = secureUser.getLoggedInUser().getFullName();

    if (email == null || email.isEmpty()) {
      return new ResponseEntity<>("Missing authenticated user email", HttpStatus.BAD_REQUEST);
    }

    String learnWorldsClientId = null;
    String learnWorldsAppToken = null;
    String learnWorldsBaseUrl = null;

    // A null or rejected config leaves all three values null, which the check below turns into a
    // 500.
    Map<String, Object> learnWorldsConfig = getLearnWorldsConfig();
    if (PropertyValidator.isValid(learnWorldsConfig)) {
      learnWorldsBaseUrl = (String) learnWorldsConfig.get("baseUrl");
      learnWorldsClientId = (String) learnWorldsConfig.get("clientId");

      // The stored appToken is decrypted only when app.env is "prod"; in every other environment
      // it is used exactly as stored.
      if (env.getProperty("app.env").equals("prod")) {
        // Decrypt the token in prod
        learnWorldsAppToken = EncDecUtility.decrypt((String) learnWorldsConfig.get("appToken"));
      } else {
        // No decryption needed outside prod
        learnWorldsAppToken = (String) learnWorldsConfig.get("appToken");
      }
    }

    // A key missing from the config map also yields null here, so a partial config gets the same
    // 500 response.
    if (learnWorldsClientId == null || learnWorldsAppToken == null || learnWorldsBaseUrl == null) {
      LOGGER.debug("Configurations are missing for learn worlds");
      return new ResponseEntity<Object>("LearnWorlds Admin API credentials are not configured",
          HttpStatus.INTERNAL_SERVER_ERROR);
    }

    // LearnWorlds Admin-API SSO endpoint
    String adminApiUrl = learnWorldsBaseUrl + "/admin/api/sso";

    // LearnWorlds receives the client id in the Lw-Client header and the app token as a Bearer
    // credential.
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.set("Lw-Client", learnWorldsClientId);
    headers.set("Authorization", "Bearer " + learnWorldsAppToken);

    String redirectUrl;
    // The user lands on the school's base URL after the SSO login completes.
    redirectUrl = learnWorldsBaseUrl;

    Map<String, Object> payload = new HashMap<String, Object>();
    payload.put("email", email);
    payload.put("username", fullName);
    payload.put("avatar", null);
    payload.put("redirectUrl", redirectUrl);

    HttpEntity<Map<String, Object>> req = new HttpEntity(payload, (MultiValueMap) headers);

    ResponseEntity<Map> res;
    // https.protocols is a JVM-wide system property. It is narrowed to TLS 1.2/1.3 only for this
    // call, and the finally block restores or clears it, including after the early return in the
    // catch.
    String originalProtocols = System.getProperty("https.protocols");
    System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
    try {
      // HttpStatusCodeException covers 4xx/5xx replies and is mapped to 502. Other client errors,
      // such as connection failures, propagate to the caller.
      res = restTemplate.postForEntity(adminApiUrl, req, Map.class);
    } catch (HttpStatusCodeException e) {
      return new ResponseEntity<Object>(
          "LearnWorlds SSO API error: " + e.getStatusCode().toString(), HttpStatus.BAD_GATEWAY);
    } finally {
      // restore original property if it was set
      if (originalProtocols != null) {
        System.setProperty("https.protocols", originalProtocols);
      } else {
        System.clearProperty("https.protocols");
      }
    }

    // The link is looked up under the keys url, login_url and redirectUrl, in that order, and the
    // first non-null value wins. For example, a body of {"login_url": "L"} returns loginUrl L.
    if (res.getStatusCode().is2xxSuccessful() && res.getBody() != null) {
      Object urlObj = res.getBody().get("url");
      if (urlObj == null)
        urlObj = res.getBody().get("login_url");
      if (urlObj == null)
        urlObj = res.getBody().get("redirectUrl");
      if (urlObj == null) {
        // unexpected response
        return new ResponseEntity<Object>("LearnWorlds SSO API did not return a login URL",
            HttpStatus.BAD_GATEWAY);
      }
      // build returned map with base url and fetched url
      Map<String, Object> urlMap = new HashMap<>();
      // The response body is {baseUrl, loginUrl}, so the caller gets both the school root and the
      // one-time login link.
      urlMap.put("baseUrl", learnWorldsBaseUrl);
      urlMap.put("loginUrl", urlObj);
      return new ResponseEntity<Object>(urlMap, HttpStatus.OK);
    }

    // Reached when the reply is not 2xx or has a null body.
    return new ResponseEntity<Object>(
        "LearnWorlds SSO API error: " + res.getStatusCode().toString(), HttpStatus.BAD_GATEWAY);
  }

  /**
   * Reads the learn worlds config from the first thirdPartyAppConfig document.
   *
   * @return the learn worlds config, or null if none is found
   */
  private Map<String, Object> getLearnWorldsConfig() {
    // The empty filter matches every document, so only the first one returned is used. An empty
    // collection, or a document that PropertyValidator rejects, yields null.
    BasicDBObject filter = new BasicDBObject();
    DBCollection collection = mongoTemplate.getCollection("thirdPartyAppConfig");
    DBCursor cursor = collection.find(filter);
    if (cursor.hasNext()) {
      DBObject obj = cursor.next();
      ThirdPartyAppConfig thirdPartyAppConfig = mongoTemplate.getConverter()
          .read(ThirdPartyAppConfig.class, obj);
      if (PropertyValidator.isValid(thirdPartyAppConfig)) {
        return thirdPartyAppConfig.getLearnWorldsConfig();
      }
    }
    return null;
  }

  @Override
  public ResponseEntity<Object> getBaseUrl() throws Exception {

    String learnWorldsBaseUrl = null;

    // Uses the same config lookup as loginUser but needs neither the token nor a network call.
    Map<String, Object> learnWorldsConfig = getLearnWorldsConfig();
    if (PropertyValidator.isValid(learnWorldsConfig)) {
      learnWorldsBaseUrl = (String) learnWorldsConfig.get("baseUrl");
    }

    // A missing config and a config without baseUrl both end here with a 500.
    if (learnWorldsBaseUrl == null) {
      return new ResponseEntity<Object>("LearnWorlds base URL is not configured",
          HttpStatus.INTERNAL_SERVER_ERROR);
    }

    return new ResponseEntity<Object>(learnWorldsBaseUrl, HttpStatus.OK);
  }
}
