/*
 * Registers two Spring MVC interceptors that gate every request. The first, anonymous interceptor
 * does its work in two phases. preHandle runs before the controller: it turns away requests
 * addressed to listed raw IPs, sends users who still owe an MFA code to the MFA pages, and on
 * cloud hostnames maps the subdomain to one of the user's companies, storing its tenant in the
 * user context map or redirecting to the account chooser. postHandle runs after the controller and
 * redirects for expired passwords, users inactive in the current company, and SAML-forced tenants.
 * Both phases read the UserContextUtil context and its "companies", "tenant" and "ldapUser"
 * entries.
 */
package com.bradevan.safe.init;

import com.google.common.net.InternetDomainName;
import com.bradevan.safe.config.interceptor.PublicPathInterceptor;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.APIService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
class WebMvcConfig extends WebMvcConfigurerAdapter implements EmbeddedServletContainerCustomizer {

    private static final Pattern PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    /**
     * Matched as prefixes, so "/mfa" also covers "/mfaactivation"; these are the MFA redirect
     * targets, and excluding them keeps the MFA check from redirecting to itself.
     */
    private static final String[] excludedUri = {"/mfa", "/postcode", "/admin/postreccode", "/mfaactivation", "/admin/generateRecoveryCode", "/admin/enableMFA", "/accounts"};

    @Autowired
    private Environment env;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private UserApiKeyRepository userApiKeyRepository;

    @Autowired
    private APIService apiService;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private ServerCacheRepository serverCacheRepository;

    @Autowired
    private SAMLConfigRepository sAMLConfigRepository;


    private static final Logger LOGGER = LoggerFactory.getLogger(WebMvcConfig.class);

    @Autowired
    private UserService userService;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Registered before PublicPathInterceptor, so its preHandle runs first, and returning
        // false stops the request before the later interceptor or the controller sees it.
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

                // Compared with request.getServerName(), which is the host the client addressed,
                // not the client's own address.
                List<String> ipList = Arrays.asList(
                        "203.0.113.10", // Global Accelerator IP 1
                        "203.0.113.11", // Global Accelerator IP 2
                        "203.0.113.12"  // Global Accelerator IP 3
                );

                // direct access by a raw accelerator IP is sent to the error page
                if (ipList.contains(request.getServerName())) {
                    // Letting "/system/error" through keeps the redirect below from looping on
                    // itself.
                    if (!request.getRequestURI().endsWith("/system/error")) {
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        response.sendRedirect("/system/error");
                        return false;
                    }
                }

                String requestUri = request.getRequestURI();
                String origin = SystemUtil.getOrigin(request);
                boolean isExcluded = Arrays.stream(excludedUri)
                        .anyMatch(requestUri::startsWith);
                // A context holding a valid LDAP user bypasses the MFA redirect entirely.
                boolean skipMfa = PropertyValidator.isValid(UserContextUtil
                        .getUserContext()) &&
                        PropertyValidator.isValid(UserContextUtil.getUserContext().getldapUser());
                //mfa check
                if (!skipMfa && (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null && UserContextUtil.getUserContext().getLoggedInUser().isRequireMFACode())
                        && !isExcluded) {
                    // A stored mfaCodeSec means the user is already enrolled and only needs to
                    // enter a code; without it the user must first activate MFA.
                    User user = UserContextUtil.getUserContext().getLoggedInUser();
                    //mfa check
                    if (user.getMfaCodeSec() != null) {
                        response.sendRedirect(origin + "/mfa");
                    } else {
                        response.sendRedirect(origin + "/mfaactivation");
                    }
                    return false;
                }

                // Requests on this default subdomain are not tied to a tenant and are steered to
                // the user's company host or the account chooser.
                String appSubDomain = env.getProperty("server.default.subdomain");
                String accessDomain = request.getServerName();
                // Tenant routing applies only to named hosts outside local deployment and
                // maintenance mode; "isLocalDeployment" is dereferenced directly, so that property
                // must be defined.
                if (!PATTERN.matcher(accessDomain).matches() && !env.getProperty("isLocalDeployment").equals("true") && !"true".equals(env.getProperty("maintenance"))) {
                    // These two paths always pass, whatever the subdomain.
                    if (request.getRequestURI().startsWith("/welcome") || request.getRequestURI().startsWith("/app/loggedin")) {
                        return true;
                    } else if (SystemUtil.isCloudDomain(accessDomain)) {
                        // For "acme.example.com" the parts are ["acme", "example", "com"].
                        List<String> parts = InternetDomainName.from(accessDomain).parts();

                        // Routing needs a logged-in context, a host with at least two labels, a
                        // page other than the account chooser, and no autologin=true parameter;
                        // otherwise the request passes.
                        if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getUserContextDTO() != null && !request.getRequestURI().contains("/accounts") && parts.size() > 1 && !"true".equals(request.getParameter("autologin"))) {

                            String parentDomain = accessDomain;
                            String subDomain = "";
                            SecureUser secureUser = UserContextUtil.getUserContext();
                            if (parts.size() > 1) {
                                // For "acme.example.com" this yields parentDomain "example.com"
                                // and subDomain "acme".
                                parentDomain = InternetDomainName.from(accessDomain).topPrivateDomain().toString();
                                subDomain = parts.get(0);
                            }

                            // Read from the context map with an unchecked cast; a null or empty
                            // list (per PropertyValidator) lets the request through.
                            List<Company> companies = (List<Company>) secureUser.getUserContextDTO().getContextMap().get("companies");

                            if (!PropertyValidator.isValid(companies)) {
                                secureUser.getUserContextDTO().getContextMap().put("tenant", secureUser.getUserContextDTO().getContextMap().get("tenant"));
                                return true;
                            }
                            if (companies.size() == 1 && !subDomain.equals(companies.get(0).getUrlPrefix())) {
                                if (subDomain.equals(appSubDomain)) {
                                    secureUser.getUserContextDTO().getContextMap().put("tenant", companies.get(0).getTenant());
                                    String pathInfo = request.getRequestURI();
                                    LOGGER.debug("Path info is :" + pathInfo);
                                    response.sendRedirect(request.getScheme() + "://" + companies.get(0).getUrlPrefix() + "." + parentDomain + ":" + request.getServerPort());
                                } else {
                                    response.sendRedirect("/accounts?v=false");
                                }
                                return false;
                            }

                            // The first company whose urlPrefix equals the subdomain supplies the
                            // tenant for this request and the request proceeds.
                            for (Company company : companies) {
                                if (company.getUrlPrefix().equals(subDomain)) {
                                    secureUser.getUserContextDTO().getContextMap().put("tenant", company.getTenant());
                                    return true;
                                }
                            }

                            // No company matched the subdomain; the v flag records whether the
                            // host was the default subdomain.
                            if (subDomain.equals(appSubDomain)) {
                                response.sendRedirect("/accounts?v=true");
                            } else {
                                response.sendRedirect("/accounts?v=false");
                            }
                            return false;
                        }
                        return true;
                    } else {
                        return true;
                    }
                }
                return true;
            }

            @Override
            public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

                if (!request.getRequestURI().endsWith("/mfa") && !request.getRequestURI().endsWith("/mfaactivation")
                        && !request.getRequestURI().endsWith("/resetpassword") &&
                        !request.getRequestURI().endsWith("/accounts") && !request.getRequestURI().endsWith("/denied") && UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null) {
                    // The user is reloaded from the repository so password history and active
                    // flags are current rather than the session copy.
                    User userObject = userRepository.findOne(UserContextUtil.getUserContext().getLoggedInUser().getId());
                    Company loggedInCompany = companyRepository.findById(UserContextUtil
                            .getUserContext().getCurrentCompanyId());
                    // A change duration of -1 disables expiry, and LDAP sessions are never checked
                    // here.
                    if (loggedInCompany.getSecurityPolicy() != null
                            && loggedInCompany.getSecurityPolicy().getPasswordChangeDuration() != -1 && UserContextUtil.getUserContext().getUserContextDTO().getContextMap().get("ldapUser") == null) {
                        // Expiry counts from the policy's expirySetOn unless the user has history,
                        // whose last entry is taken as the latest change; e.g. a change on 1 March
                        // with a 90-day duration expires on 30 May.
                        Date lastChangedPasswordDate = loggedInCompany.getSecurityPolicy().getExpirySetOn();
                        if (userObject.getPasswordHistory() != null && !userObject.getPasswordHistory().isEmpty()) {
                            lastChangedPasswordDate = userObject.getPasswordHistory().get(userObject.getPasswordHistory().size() - 1).getDate();
                        }
                        if (lastChangedPasswordDate != null) {
                            int chageDuration = loggedInCompany.getSecurityPolicy().getPasswordChangeDuration();
                            if (chageDuration != -1) {
                                Calendar c = Calendar.getInstance();
                                c.setTime(lastChangedPasswordDate);
                                c.add(Calendar.DATE, chageDuration);
                                lastChangedPasswordDate = c.getTime();
                                if (new Date().after(lastChangedPasswordDate)) {
                                    // The reset token is a JSON object with the user id and
                                    // current milliseconds, encrypted, saved on the user record,
                                    // then sent as "t" with "expired" carrying the duration in
                                    // days.
                                    JSONObject jObj = new JSONObject();
                                    jObj.put("id", userObject.getId());
                                    long time = System.currentTimeMillis();
                                    jObj.put("time", time);
                                    String param = jObj.toString();

                                    Map<String, String> params = new HashMap<>();
                                    String encryptedParams = EncDecUtility.encryptSimple(param);
                                    userObject.setResetPasswordEncryption(encryptedParams);
                                    userRepository.save(userObject);
                                    response.sendRedirect("/resetpassword?t=" + encryptedParams + "&expired=" + chageDuration);
                                    return;
                                }
                            }
                        }
                    }
                    // Activity is checked per company, so a user can be active in one company and
                    // denied in another.
                    if (!userObject.getIsActive(UserContextUtil.getUserContext().getCurrentCompanyId())) {
                        response.sendRedirect("/denied");
                        return;
                    }
                    LdapUser ldapUser = (LdapUser) UserContextUtil.getUserContext().getUserContextDTO().getContextMap().get("ldapUser");
                    if (ldapUser == null) {
                        boolean isAdmin = false;
                        // isAdmin stays false unless a UserCompany entry matches the current
                        // company; with several matches the last one wins.
                        for (UserCompany uc : UserContextUtil.getUserContext().getLoggedInUser().getUserCompanies()) {
                            if (uc.getCompany().getId().equals(loggedInCompany.getId())) {
                                isAdmin = uc.getIsAdmin();
                            }
                        }
                        if (!isAdmin) {
                            // Only non-admins of a tenant whose SAML config forces login are
                            // denied; admins keep access.
                            SAMLConfig samlConfig = sAMLConfigRepository.findByTenant(loggedInCompany.getTenant());
                            if (samlConfig != null && samlConfig.isForceLogin()) {
                                response.sendRedirect("/denied?saml=true");
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

            }
        });

        // Built from the injected repositories and services, and reached only when the interceptor
        // above returned true.
        registry.addInterceptor(new PublicPathInterceptor(serverCacheRepository, apiService, mongoTemplate, userRepository, userService));
    }

    @Override
    public void customize(ConfigurableEmbeddedServletContainer container) {

    }

}
