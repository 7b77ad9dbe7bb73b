/*
 * Runs per-company SAML single sign-on through Okta. A company is resolved from the request host,
 * its tenant is put into a thread-local context, and that tenant's SAMLConfig fills placeholders
 * in an XML template loaded once at construction to build the validator's configuration. A GET is
 * redirected to the identity provider with an encoded SAMLRequest. A POST carries the identity
 * provider's SAMLResponse, which is validated; a seat limit is checked, a local user is created on
 * first sign-in, and an authenticated token is returned with the asserted groups attached.
 * doFilter clears the thread-local after every request.
 */
package com.bradevan.safe.init;

import com.google.common.net.InternetDomainName;
import com.okta.controller.DeepLinkServlet;
import com.okta.saml.Application;
import com.okta.saml.Configuration;
import com.okta.saml.SAMLRequest;
import com.okta.saml.SAMLResponse;
import com.okta.saml.SAMLValidator;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.ws.security.SecurityPolicyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class OktaSamlRequestFilter extends AbstractAuthenticationProcessingFilter {

    /**
     * Request parameter names used by the SAML HTTP bindings.
     */
    protected static final String SAML_REQUEST = "SAMLRequest";
    protected static final String SAML_RESPONSE = "SAMLResponse";
    protected static final String RELAY_STATE = "RelayState";
    private static final Logger LOGGER = LoggerFactory.getLogger(OktaSamlRequestFilter.class);
    /**
     * Created in the constructor after the template has loaded, so it stays null if loading fails.
     */
    protected SAMLValidator validator;
    private CustomAuthenticationProvider customAuthenticationProvider;
    private UserRepository userRepository;

    private SAMLConfigRepository samlConfigRepository;


    /**
     * Raw template text read once; each request substitutes into its own copy.
     */
    private String file;
    private CompanyRepository companyRepository;

    /**
     * Any failure while loading the template is only logged, leaving file and validator null;
     * companyRepository and userRepository must be supplied through their setters.
     */
    public OktaSamlRequestFilter(String path, CustomAuthenticationProvider customAuthenticationProvider, SAMLConfigRepository samlConfigRepository) {
        super(path);
        this.customAuthenticationProvider = customAuthenticationProvider;
        this.samlConfigRepository = samlConfigRepository;

        try {

            // Read from the classpath root through Application's class.
            InputStream stream = Application.class.getResourceAsStream("/valid-config.xml");
            try {
                file = convertStreamToString(stream);
            } finally {
                stream.close();
            }

            validator = new SAMLValidator();
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * This constructor sets no template, validator, provider or repository.
     */
    protected OktaSamlRequestFilter(RequestMatcher requiresAuthenticationRequestMatcher) {
        super(requiresAuthenticationRequestMatcher);
    }


    /**
     * The tenant context set in attemptAuthentication is cleared in finally, so it cannot carry
     * over to the next request served by the same thread, even when the chain throws.
     */
    @Override
    public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res, javax.servlet.FilterChain chain)
        throws IOException, ServletException {
        try {
            super.doFilter(req, res, chain);
        } finally {
            UserContextDTO.setInLocalThread(null);
        }
    }

    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {



        Company company = null;


        // The host is split into labels: "acme.example.com" gives [acme, example, com], so the
        // company is looked up by "acme".
        // An IP address or other host that is no domain name counts as a single label.
        List<String> parts = InternetDomainName.isValid(request.getServerName())
                ? InternetDomainName.from(request.getServerName()).parts() : java.util.Collections.<String>emptyList();
        String subDomain = null;
        Application app = null;
        Configuration configuration = null;
        LOGGER.debug("parts ---- " + parts);
        // A host with two or more labels uses its first label as the company URL prefix;
        // "localhost" or an IP address takes the first stored company instead, and get(0) throws
        // IndexOutOfBoundsException when none exists.
        if (parts.size() > 1) {
            subDomain = parts.get(0);
            LOGGER.debug("subdomain to fetch company ---- :" + subDomain + ":");

            company = companyRepository.findByUrlPrefix(subDomain);
        } else {
            company = companyRepository.findAll().get(0);
        }
        // The message is written straight to the response and null is returned, so the parent
        // filter neither authenticates nor continues the chain.
        if (company == null) {
            PrintWriter writer = response.getWriter();
            response.setHeader("Content-Type", "text/html");
            writer.write("<html><body>No SAML configuration found.</body></html>");
            return null;
        }
        // Signing in has no user context yet: the company's tenant scopes this request's queries.
        Map<Object, Object> tenantContext = new HashMap<>();
        tenantContext.put("apiKeyTenant", company.getTenant());
        // Set before the SAMLConfig and user lookups below so that they run under this company's
        // tenant.
        UserContextDTO.setInLocalThread(tenantContext);
        // replaceAll returns new strings, so the shared template in file stays unchanged for other
        // requests and tenants.
        String replaceFile = file;

        SAMLConfig config = samlConfigRepository.findByTenant(company.getTenant());
        System.out.print("inside get method ...... ");
        System.out.print("config is  ...... " + config);

        if (config == null) {
            PrintWriter writer = response.getWriter();
            response.setHeader("Content-Type", "text/html");
            writer.write("<html><body>No SAML configuration found.</body></html>");
            return null;
        }
        logger.debug("SAML Config :" + config);
        if (PropertyValidator.isValid(config)) {
            // replaceAll reads each placeholder as a regular expression and each config value as a
            // replacement pattern, in which $ and \ have special meaning.
            replaceFile = replaceFile.replaceAll("identity_provider_issuer", config.getIdentityProviderIssuer());
            replaceFile = replaceFile.replaceAll("xcertificate", config.getXcertificate());
            replaceFile = replaceFile.replaceAll("identity_provider_single_sign", config.getIdentityProviderSingleSign());
            logger.debug("SAML Config after replace :" + replaceFile);

            try {
                logger.debug("Before getting configuration :" + replaceFile);
                configuration = validator.getConfiguration(replaceFile);
            } catch (SecurityPolicyException e) {
                // Wrapping in an unchecked exception means the parent filter does not handle this
                // as an AuthenticationException failure.
                throw new RuntimeException(e);
            }

            app = configuration.getDefaultApplication();

            // These cases are only logged; with app null, a later GET fails inside doGet, which
            // answers with status 500.
            if (configuration.getDefaultEntityID() == null) {
                LOGGER.error("Default application has not been configured in configuration.");
            } else if (app == null) {
                LOGGER.error("Could not find default application in configuration: " + configuration.getDefaultEntityID());
            }


            // A POST is the identity provider posting its assertion back; any other method starts
            // a new sign-in.
            if (request.getMethod().equals("POST")) {

                SAMLResponse samlResponse = doPost(request, response, configuration);
                LOGGER.debug("saml response ------- :" + samlResponse);
                System.out.print("saml response :" + samlResponse);

                // doPost returns null after handing a RelayState to the deep-link handler, on a
                // failed validation, or when the parameter is missing.
                if (samlResponse == null) {

                    PrintWriter writer = response.getWriter();
                    response.setHeader("Content-Type", "text/html");
                    writer.write("<html><body>Invalid SAML configuration.</body></html>");
                    return null;
                }

                // The assertion's user ID serves as both username and email.
                String email = samlResponse.getUserID();
                String firstName = null;
                String lastName = null;
                // The first value of each name attribute is used; a missing or empty one becomes
                // the literal "unknow".
                if (PropertyValidator.isValid((Collection) samlResponse.getAttributes().get("firstName"))) {
                    firstName = String.valueOf(((List) samlResponse.getAttributes().get("firstName")).get(0));
                } else {
                    firstName = "unknow";
                }
                if (PropertyValidator.isValid((Collection) samlResponse.getAttributes().get("lastName"))) {
                    lastName = String.valueOf(((List) samlResponse.getAttributes().get("lastName")).get(0));
                } else {
                    lastName = "unknow";
                }


                // With no user ID the method falls through and returns null.
                if (email != null) {

                    User dbUserOld = userRepository.findByUserNameIgnoreCase(email);
                    // The limit applies only to companies with payment details and runs before a
                    // new user is created: with a limit of 10 and 10 active users, 10 < 10 is
                    // false and an 11th user is created; with 11 active, the request is
                    // redirected.
                    if (company.getPaymentDetails() != null) {
                        Long usersCount = userRepository.countByTenantAndArchiveFalse(company.getTenant());
                        Long pkgUsersCount = company.getUserCount();
                        if (pkgUsersCount < usersCount) {
                            response.sendRedirect("/userslimit");
                            return null;
                        }
                    }
                    // On first sign-in a local user is created, stored in lowercase, flagged as
                    // Okta rather than LDAP, and linked to the company through a new UserCompany;
                    // lookups ignore case.
                    if (dbUserOld == null) {

                        User dbUser = new User();
                        dbUser.setTenant(company.getTenant());
                        dbUser.setUserName(email.toLowerCase());
                        dbUser.setFullName(org.apache.commons.lang3.StringUtils.defaultString(firstName) + " " + org.apache.commons.lang3.StringUtils.defaultString(lastName));
                        dbUser.setFirstName(firstName);
                        dbUser.setLastName(lastName);
                        dbUser.setPassword("okta-auth");
                        dbUser.setLdap(false);
                        dbUser.setOkta(true);
                        dbUser.setEmail(email);
                        UserCompany uc = new UserCompany();
                        uc.setCompany(company);
                        dbUser.setUserCompanies(new ArrayList<>());
                        dbUser.getUserCompanies().add(uc);
                        dbUser = userRepository.save(dbUser);

                    }
                    // Asserted groups are copied into an LdapUser tagged with provider "okta" and
                    // stored under "ldapUser" in the user's context map.
                    LdapUser ldapUser = new LdapUser();
                    if (PropertyValidator.isValid((Collection) samlResponse.getAttributes().get("groups"))) {
                        ldapUser.setGroups(new ArrayList<>((Collection) samlResponse.getAttributes().get("groups")));
                    }

                    SecureUser secureUser = customAuthenticationProvider.getUserContext(email);
                    ldapUser.setProvider("okta");
                    secureUser.getUserContextDTO().getContextMap().put("ldapUser", ldapUser);

                    // The three-argument constructor marks the token as authenticated.
                    UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(secureUser, "", secureUser.getAuthorities());

                    return usernamePasswordAuthenticationToken;

                }
            } else {
                doGet(request, response, app);
            }
        }
        // Reached after a GET redirect, with no user ID, or when the config is not valid.
        return null;
    }

    /**
     * Builds an authentication request, Base64-encodes its text, URL-encodes that as the
     * SAMLRequest parameter on the application's authentication URL and redirects there; any
     * failure sets status 500.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Application app) throws ServletException, IOException {
        try {
            SAMLRequest samlRequest = validator.getSAMLRequest(app, false, null);
            String encodedSaml = Base64.encodeBase64String(samlRequest.toString().getBytes());
            String url = app.getAuthenticationURL();
            url += ("?" + SAML_REQUEST + "=" + URLEncoder.encode(encodedSaml, "UTF-8"));
            response.sendRedirect(url);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A non-empty RelayState is passed to DeepLinkServlet and gives null; otherwise the Base64
     * SAMLResponse is decoded as UTF-8 and validated. A policy failure sets 401 and any other
     * failure 500, and both return null.
     */
    protected SAMLResponse doPost(HttpServletRequest request, HttpServletResponse response, Configuration configuration) throws ServletException, IOException {
        try {
            String relay = request.getParameter(RELAY_STATE);
            LOGGER.debug("relay value is:" + relay);
            if (relay != null && !relay.isEmpty()) {
                DeepLinkServlet deepLinkServlet = new DeepLinkServlet();
                deepLinkServlet.doPost(request, response);
                LOGGER.debug("returing null from do post:" + relay);
                return null;
            }
            String assertion = request.getParameter(SAML_RESPONSE);
            if (assertion == null) {
                throw new Exception("SAMLResponse parameter missing");
            }
            assertion = new String(Base64.decodeBase64(assertion.getBytes("UTF-8")), Charset.forName("UTF-8"));

            LOGGER.debug("configuration is :" + configuration);
            LOGGER.debug("assertion is :" + assertion);
            if (configuration == null) {
                response.sendRedirect("/login/oktasaml");
            }
            SAMLResponse samlResponse = validator.getSAMLResponse(assertion, configuration);
            logger.debug("SAML authentication successful");
            logger.debug("LoggedIn USer :" + request.getAttribute("user"));
            return samlResponse;
        } catch (SecurityPolicyException e) {
            LOGGER.error(StringUtils.getTraceString(e));
            logger.debug("SAML authentication unsuccessful");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * An empty stream gives "", and the text is read as UTF-8.
     */
    private static String convertStreamToString(InputStream is) {
        // "\\A" matches only at input start, so the whole stream is read as one token
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public CustomAuthenticationProvider getCustomAuthenticationProvider() {
        return customAuthenticationProvider;
    }

    public void setCustomAuthenticationProvider(CustomAuthenticationProvider customAuthenticationProvider) {
        this.customAuthenticationProvider = customAuthenticationProvider;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public void setUserRepository(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    public SAMLConfigRepository getSamlConfigRepository() {
        return samlConfigRepository;
    }

    public void setSamlConfigRepository(SAMLConfigRepository samlConfigRepository) {
        this.samlConfigRepository = samlConfigRepository;
    }

    public CompanyRepository getCompanyRepository() {
        return companyRepository;
    }

    /**
     * Must be set before the first request, since attemptAuthentication resolves the company
     * through this repository.
     */
    public void setCompanyRepository(CompanyRepository companyRepository) {
        this.companyRepository = companyRepository;
    }
}
