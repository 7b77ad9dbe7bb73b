/*
 * Gates incoming web requests before they reach their handlers. Non-API URIs containing a public
 * share path pass only if their token parameter matches a ServerCache key; otherwise the client is
 * redirected to /unAuthorized. Non-OPTIONS requests under /api/ must present a usable API key. The
 * company prefix must resolve to a company of the key's tenant, the user must have a premium
 * package, and the key must be unexpired with a nonzero daily limit. A successful API check stores
 * a thread-local context and an anonymous ROLE_API authentication, and every other request passes
 * unchanged.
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

    /**
     * The ServerCacheRepository field is also assigned here, so it is set even without field
     * injection.
     */
    public PublicPathInterceptor(ServerCacheRepository serverCacheRepository, APIService apiService, MongoTemplate mongoTemplate, UserRepository userRepository, UserService userService) {
        this.serverCacheRepository = serverCacheRepository;
        this.apiService = apiService;
        this.mongoTemplate = mongoTemplate;
        this.userRepository = userRepository;
        this.userService = userService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // contains() matches the share path anywhere in a non-API URI. Any ServerCache entry keyed by
        // the token lets the request through.
        if (!request.getRequestURI().startsWith("/api/") && request.getRequestURI().contains("/pijourney/public_share")) {
            String token = request.getParameter("token");
            if (tokenChecker(token)) {
                return true;

            } else {
                response.sendRedirect("/unAuthorized");
                return false;
            }
        }
        // Same token rule as the share path above, applied to the second public share path.
        if (!request.getRequestURI().startsWith("/api/") && request.getRequestURI().contains("/graphx/public_share")) {
            String token = request.getParameter("token");
            if (tokenChecker(token)) {
                return true;
            } else {
                response.sendRedirect("/unAuthorized");
                return false;
            }

        }
        // public api
        if (request.getRequestURI().startsWith("/api/") && !request.getMethod().equalsIgnoreCase("OPTIONS")) {
            // The prefix is resolved in three steps: the host subdomain, then a "prefix" header
            // that overrides it, then the third path segment as a fallback. Example: host
            // "acme.product.example" gives "acme", while "rest.product.example" leaves it null for
            // the later steps. OPTIONS requests skip this whole block and reach the final return
            // true.
            String companyPrefix = null;

            String[] parts;
            // Check if the server name ends with "product.example"
            if (request.getServerName().endsWith("product.example")) {
                // get prefix from server name
                parts = request.getServerName().split("\\.");
                // Use the first part as prefix unless it is the "rest" subdomain
                if (parts.length > 0 && !"rest".equals(parts[0])) {
                    // Extract the subdomain (the first part)
                    companyPrefix = parts[0];
                }
            }

            //get API Key object
            UserApiKey userApiKey = apiService.getUserFromRequest(request);

            // Validate UserApiKey object
            if (!PropertyValidator.isValid(userApiKey)) {
                sendErrorResponse(response, 401, "Invalid API Key or UserID");
                return false;
            }

            // Check if the API key is revoked
            if (userApiKey.isRevoked()) {
                sendErrorResponse(response, 401, "API key is revoked");
                return false;
            }

            // Validate request URI
            parts = request.getRequestURI().split("/");
            // "/api/".split("/") yields ["", "api"], two elements, so it is rejected.
            // "/api/acme/items" yields ["", "api", "acme", "items"], and parts[2] is "acme".
            if (parts.length < 3) {
                sendErrorResponse(response, 400, "Invalid API URL.");
                return false;
            }

            //get prefix from header, if prefix is null then get prefix from url
            if (PropertyValidator.isValid(request.getHeader("prefix"))) {
                companyPrefix = request.getHeader("prefix");
            }
            if (companyPrefix == null) {
                companyPrefix = parts[2];
            }

            // Load the user that owns the API key
            User user = userRepository.findById(userApiKey.getUserId());

            // Find company based on the companyPrefix from URL
            Company apiCompany = findCompanyByUrlPrefix(companyPrefix);

            // A missing or archived company gives 404. So does a company whose tenant differs from
            // the key's tenant, which stops a key from being used against another tenant's prefix.
            if (!PropertyValidator.isValid(apiCompany) || !apiCompany.getTenant().equals(userApiKey.getTenant())) {
                sendErrorResponse(response, 404, "Invalid company prefix in URL.");
                return false;
            }

            if (!userService.isPremiumPackageUser(user, apiCompany)) {
                sendErrorResponse(response, 401, "API feature is only available for premium packages.");
                return false;
            }

            // Validate API key expiration
            Date expiryDate = userApiKey.getExpiresAt();
            // A null expiry date means the key never expires.
            if (expiryDate != null && expiryDate.before(new Date())) {
                sendErrorResponse(response, 401, "API key has expired");
                return false;
            }
            // Only a limit of exactly 0 is rejected. This interceptor reads the limit but never
            // decrements it.
            if (userApiKey.getDailyLimit() == 0) {
                sendErrorResponse(response, 429, "Daily limit reached.");
                return false;
            }
            // Store the API key context for the current thread
            Map<Object, Object> userApiContext = new HashMap<>();
            // Downstream code reads the tenant, company id and username from these keys. They are
            // set on the request thread, which continues into the handler.
            userApiContext.put("apiKeyTenant", userApiKey.getTenant());
            userApiContext.put("apiKeyCompanyId", apiCompany.getId());
            userApiContext.put("apiKeyUsername", user.getUserName());
            UserContextDTO.setInLocalThread(userApiContext);

            // Proceed with the request
            //AnonymousAuthenticationToken way
            Authentication auth = new AnonymousAuthenticationToken("systemKey", "apiUser",
                    Collections.singletonList(new SimpleGrantedAuthority("ROLE_API")));

            // Placing an anonymous token with the ROLE_API authority in the security context lets
            // later authorization rules recognise API-key callers.
            SecurityContextHolder.getContext().setAuthentication(auth);

            return true;
        }

        return true;
    }

    /**
     * Any ServerCache entry whose key equals the token is accepted. The entry's contents and age
     * are not examined.
     */
    public Boolean tokenChecker(String token) {
        ServerCache serverCache = serverCacheRepository.findByKey(token);
        if (serverCache != null) {
            return true;
        }
        return false;
    }

    //helper method

    private void sendErrorResponse(HttpServletResponse response, int status, String message) throws IOException {
        // The message is concatenated into the JSON without escaping. Every caller passes a fixed
        // message without quotes, so the body stays valid JSON.
        response.setStatus(status);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.write("{\"error\": \"" + message + "\"}");
        writer.flush();
    }

    //Find company by prefix
    private Company findCompanyByUrlPrefix(String urlPrefix) {
        // The company is read from the raw collection with only non-archived matches, and only id,
        // tenant and the five package flags are filled. BasicDBObject.getBoolean returns false for
        // an absent key. Any exception yields null, which the caller reports as 404.
        if (!PropertyValidator.isValid(urlPrefix)) {
            return null;
        }

        Company company = null;
        try {
            BasicDBObject query = new BasicDBObject("urlPrefix", urlPrefix)
                    .append("archive", false);
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Company.class));
            BasicDBObject companyDbObj = (BasicDBObject) collection.findOne(query);
            if (companyDbObj != null) {
                company = new Company(DBUtils.getIdFromDBObject(companyDbObj));
                company.setTenant(companyDbObj.getString("tenant"));
                if (companyDbObj.containsField("paymentPackageConfig")) {
                    BasicDBObject paymentPackageConfigObj = (BasicDBObject) companyDbObj.get("paymentPackageConfig");
                    PaymentPackageConfig paymentPackageConfig = new PaymentPackageConfig();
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
