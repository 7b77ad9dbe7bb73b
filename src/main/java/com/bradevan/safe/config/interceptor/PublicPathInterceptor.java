/*
 * Screens incoming web requests before they reach controllers, deciding per URI whether to pass,
 * redirect or reject. Non-API public share pages for pijourney and graphx need a token query
 * parameter that exists as a ServerCache key. /private paths and all other non-API paths pass
 * straight through, while /api/ requests other than OPTIONS must carry a valid API key. For an
 * accepted API call, it resolves the company from the host name, a prefix header or the URL, and
 * checks tenant, package, expiry and daily limit. It then stores a user context map in the
 * thread-local UserContextDTO and an anonymous ROLE_API authentication in the security context for
 * later handlers.
 */
package com.bradevan.safe.config.interceptor;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserApiKey;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class PublicPathInterceptor extends HandlerInterceptorAdapter {
    @Autowired
    private ServerCacheRepository serverCacheRepository;

    private final APIService apiService;
    private final UserRepository userRepository;
    private final UserService userService;
    private final MongoTemplate mongoTemplate;



    public PublicPathInterceptor(ServerCacheRepository serverCacheRepository, APIService apiService, MongoTemplate mongoTemplate, UserRepository userRepository, UserService userService) {
        this.serverCacheRepository = serverCacheRepository;
        this.apiService = apiService;
        this.mongoTemplate = mongoTemplate;
        this.userRepository = userRepository;
        this.userService = userService;
    }

    /**
     * Returning false stops the request, and every false return first writes a response, either a
     * redirect or a JSON error through sendErrorResponse.
     */
    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) throws Exception {
        // Computed once so the public share checks apply only outside /api/, whatever else the URI
        // contains.
        boolean isApiRequest = request.getRequestURI().startsWith("/api/");
        if (!isApiRequest && request.getRequestURI().contains("/pijourney/public_share")) {
            String token = request.getParameter("token");
            if (tokenChecker(token)) {
                return true;
            } else {
                response.sendRedirect("/unAuthorized");
                return false;
            }
        }
        // This if starts a separate chain from the pijourney check, so a URI matching neither
        // share path falls through to the /private and /api/ tests below.
        if (!isApiRequest && request.getRequestURI().contains("/graphx/public_share")) {
            String token = request.getParameter("token");
            if (tokenChecker(token)) {
                return true;
            } else {
                response.sendRedirect("/unAuthorized");
                return false;
            }
        }
        // Allow all traffic on "private" requests because base controller will check authentication
        // CORS preflight requests (OPTIONS) for the API skip the API key check
        else if (request.getRequestURI().startsWith("/private")) {
            return true;
        } else if (request.getRequestURI().startsWith("/api/") && !request.getMethod().equalsIgnoreCase("OPTIONS")) {
            String companyPrefix = null;
            // A host such as acme.saasapp.example yields the prefix acme; a host whose first label
            // is rest leaves it null, so the header or the URL decides.
            if (request.getServerName().endsWith("saasapp.example")){
                String[] parts = request.getServerName().split("\\.");
                if (parts.length > 0 && !"rest".equals(parts[0])) {
                    companyPrefix = parts[0];
                }
            }
            // The key is checked first, so a missing or invalid key is rejected before the URL or
            // company is examined.
            UserApiKey userApiKey = apiService.getUserFromRequest(request);
            if (!PropertyValidator.isValid(userApiKey)) {
                sendErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid API Key or UserID");
                return false;
            }

            if (userApiKey.isRevoked()) {
                sendErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "API key is revoked");
                return false;
            }
            // For /api/acme/items the split gives an empty first element, then api, acme and
            // items, so index 2 is the company segment; /api/ alone gives two elements and is
            // rejected with 400.
            String[] requestUriParts = request.getRequestURI().split("/");
            if (requestUriParts.length < 3) {
                sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid API URL.");
                return false;
            }
            // The prefix header overrides the host name, and the URL segment is used only when
            // neither supplied a prefix.
            if (PropertyValidator.isValid(request.getHeader("prefix"))) {
                companyPrefix = request.getHeader("prefix");
            }
            if (companyPrefix == null) {
                companyPrefix = (requestUriParts[2]);
            }
            User user = userRepository.findById(userApiKey.getUserId());
            Company apiCompany = findCompanyByUrlPrefix(companyPrefix);
            // The company must exist, be non-archived and belong to the same tenant as the key;
            // otherwise the response is 404, even when the prefix matches a company of another
            // tenant.
            if(PropertyValidator.isValid(apiCompany) && apiCompany.getTenant().equals(userApiKey.getTenant())) {
                if (!userService.isPremiumPackageUser(user, apiCompany)) {
                    sendErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "API feature is only available for premium packages.");
                    return false;
                }
            }else{
                sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Invalid company prefix in URL.");
                return false;
            }

            Date expiryDate = userApiKey.getExpiresAt();
            // A null expiry means the key never expires.
            if (expiryDate != null && expiryDate.before(new Date())) {
                sendErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "API key has expired");
                return false;
            }

            // Only an exact zero is refused with status 429; no counting against the limit happens
            // in this method.
            if (userApiKey.getDailyLimit() == 0) {
                sendErrorResponse(response, 429, "Daily limit reached.");
                return false;
            }

            // Filled only after every check has passed, and stored per thread, so the map
            // describes the caller of this request.
            Map<Object, Object> userApiContext = new HashMap<>();
            userApiContext.put("apiKeyTenant", userApiKey.getTenant());
            userApiContext.put("apiKeyCompanyId", apiCompany.getId());
            userApiContext.put("apiKeyUsername", user.getUserName());
            UserContextDTO.setInLocalThread(userApiContext);
            // an authentication in the context gives introspection abilities like getPrincipal()
            Authentication auth = new AnonymousAuthenticationToken("systemKey", "apiUser",
                    Collections.singletonList(new SimpleGrantedAuthority("ROLE_API")));
            // Set on the current context rather than a new one, so it replaces any authentication
            // already held for this thread.
            SecurityContextHolder.getContext().setAuthentication(auth);
            return true;
        } else {
            return true;
        }
    }

    /**
     * A token is accepted when any ServerCache entry has it as key; nothing here checks the
     * entry's age.
     */
    public Boolean tokenChecker(String token) {

        ServerCache serverCache = serverCacheRepository.findByKey(token);

        if (serverCache != null) {
            return true;
        }
        return false;
    }

    /**
     * Writes the status and a one-field JSON body such as {"error": "API key has expired"}; the
     * message is concatenated as is, so callers pass fixed strings without quotes.
     */
    private void sendErrorResponse(HttpServletResponse response, int statusCode, String errorMessage) throws IOException {
        response.setStatus(statusCode);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.write("{\"error\": \"" + errorMessage + "\"}");
        writer.flush();
    }

    /**
     * Reads the raw company document instead of mapping the full entity, and builds a Company
     * holding only the id, the tenant and, when present, five payment package flags. It returns
     * null for an invalid prefix, for no non-archived match, or for any exception during the
     * lookup, and preHandle turns each of these into a 404.
     */
    private Company findCompanyByUrlPrefix(String urlPrefix) {
        if (!PropertyValidator.isValid(urlPrefix)) {
            return null;
        }
        Company company=null;
        try {
            // The archive condition excludes archived companies, so their prefixes resolve to
            // null.
            BasicDBObject query = new BasicDBObject("urlPrefix", urlPrefix).append("archive", false);
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Company.class));
            BasicDBObject companyDbObj = (BasicDBObject) collection.findOne(query);
            if(companyDbObj != null){
                company = new Company(DBUtils.getIdFromDBObject(companyDbObj));
                company.setTenant(companyDbObj.getString("tenant"));
                // Without this field the returned company has no paymentPackageConfig set.
                if(companyDbObj.containsField("paymentPackageConfig")){
                   BasicDBObject paymentPackageConfigObj=(BasicDBObject) companyDbObj.get("paymentPackageConfig");
                    PaymentPackageConfig paymentPackageConfig=new PaymentPackageConfig();
                    paymentPackageConfig.setSAML(paymentPackageConfigObj.getBoolean("SAML"));
                    paymentPackageConfig.setLiveChat(paymentPackageConfigObj.getBoolean("liveChat"));
                    paymentPackageConfig.setoAuth(paymentPackageConfigObj.getBoolean("oAuth"));
                    paymentPackageConfig.setSecurity(paymentPackageConfigObj.getBoolean("security"));
                    paymentPackageConfig.setSolutionBoard(paymentPackageConfigObj.getBoolean("solutionBoard"));
                    company.setPaymentPackageConfig(paymentPackageConfig);
                }
            }
            return company;
        } catch (Exception ex) {
            return null;
        }
    }
}
