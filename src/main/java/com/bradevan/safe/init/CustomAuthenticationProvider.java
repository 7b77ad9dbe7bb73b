/*
 * Authenticates sign-ins for Spring Security and builds the per-user context map that later code
 * reads. The exact name "sysadmin" is checked against a BCrypt hash in the user table; every other
 * name must pass LDAP, after which the local user row is either refreshed with matched group
 * references or created under package seat limits. LDAP users get their principal from
 * getUserContext, which loads an active user, rejects locked users or users without a live
 * company, and fills in tenant, URL and identity-provider details. During the LDAP path a
 * thread-local tenant map scopes repository queries and is always cleared in the finally block.
 * The class also exposes an inheritable security-context strategy bean and a CORS mapping bean.
 */
package com.bradevan.safe.init;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.TokenRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.LDAPService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.MethodInvokingFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Component
class CustomAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

    @Autowired
    UserRepository userRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    AlmAccountRepository almAccountRepository;
    @Autowired
    ConfigRepository configRepository;

    /**
     * The qualifier selects the LDAPService bean named "LDAPServiceImpl", so no other LDAPService
     * implementation in the context is injected here.
     */
    @Autowired
    @Qualifier("LDAPServiceImpl")
    LDAPService ldapService;
    @Autowired
    TokenRepository tokenRepository;

    @Autowired
    CompanyRepository companyRepository;

    @Autowired
    private InvitationRepository invitationRepository;
    @Autowired
    private Environment env;
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomAuthenticationProvider.class);

    /**
     * Left empty: the plain-text password comparison lives in retrieveUser, and authenticate below
     * performs its own checks.
     */
    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
    }

    /**
     * Overload used by authenticate once the local user row is current; it returns
     * getUserContext's result unchanged, so it yields null for an unknown or inactive user and
     * lets its DisabledException propagate.
     */
    protected SecureUser retrieveUser(String username) throws AuthenticationException {
        SecureUser secureUser = this.getUserContext(username);
        if (null != secureUser) {
            return secureUser;
        }
        return null;
    }

    /**
     * Compares the submitted credential as plain text with the SecureUser password from
     * getUserContext; a user whose stored password was null gets a fresh random UUID there, so a
     * typed password will not match it.
     */
    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {

        String password = authentication.getCredentials().toString();
        SecureUser secureUser = getUserContext(username);
        if (secureUser != null && (password.equals(secureUser.getPassword()) || password == null)) {
            return secureUser;
        } else {
            throw new BadCredentialsException("External system authentication failed");
        }
    }

    /**
     * Returns null when no user matches the name case-insensitively or the user is inactive;
     * otherwise the returned SecureUser always carries a filled UserContextDTO. Checks run in this
     * order: live companies, lock state, configuration with LDAP, then the okta fallback, so a
     * user with no live company is rejected before the lock is looked at.
     */
    public SecureUser getUserContext(final String userName) {
        SecureUser secureUser = null;
        UserContextDTO userContext = new UserContextDTO();
        User user = userRepository.findByUserNameIgnoreCase(userName);
        if (user != null && user.getIsActive()) {
            // Gives SecureUser a non-null password when the row has none, using a random UUID.
            if (user.getPassword() == null) user.setPassword(UUID.randomUUID().toString());
            secureUser = new SecureUser(user.getUserName(), user.getPassword());
            userContext.getContextMap().put("user", user);
            List<UserCompany> userCompanyList = user.getUserCompanies();
            List<Company> companies = new ArrayList<>();
            // Archived companies are dropped: a user linked to company A (archived) and company B
            // keeps only B, and B then becomes the first company used for tenant and URL prefix.
            if (PropertyValidator.isValid(userCompanyList)) {
                for (UserCompany uc : userCompanyList) {
                    if (!uc.getCompany().isArchive()) {
                        companies.add(uc.getCompany());
                    }
                }
            }
            // With no live company left, the token stored under the user name is deleted before
            // the DisabledException, so the user loses that token as well as this sign-in.
            if (!PropertyValidator.isValid(companies)) {
                tokenRepository.delete(user.getUserName());
                throw new DisabledException("Your account has been deactivated, Please contact your administrator.");
            }
            // Locked users also lose their stored token; the message text is the shared constant
            // lockedAccountMsg.
            if (user.isLocked()){
                tokenRepository.delete(user.getUserName());
                throw new DisabledException(WebSecurityConfiguration.lockedAccountMsg);
            }

            // companies is non-empty here because the empty case threw above, so get(0) always
            // succeeds; the first live company in getUserCompanies order decides both tenant and
            // urlPrefix.
            userContext.getContextMap().put("tenant", companies.get(0).getTenant());
            userContext.getContextMap().put("urlPrefix", companies.get(0).getUrlPrefix());
            userContext.getContextMap().put("companies", companies);
            // The scheme is "https" whenever the redirect port property is set to any value and
            // "http" when it is absent; serverDomain and isLocalDeployment are copied as raw
            // property strings and may be null.
            userContext.getContextMap().put("urlScheme", env.getProperty("redirect.from.http.server.port") != null ? "https" : "http");
            userContext.getContextMap().put("serverDomain", env.getProperty("server.domain"));
		    userContext.getContextMap().put("isLocalDeployment", env.getProperty("isLocalDeployment"));
            
            // LDAP details are attached only when a Config exists, the isLocalDeployment property
            // is exactly "true" and the first Config enables LDAP login; any exception in this
            // block is logged and swallowed, leaving the context without an ldapUser.
            try {
            List<Config> configList = configRepository.findAll();
            if (PropertyValidator.isValid(configList) && env.getProperty("isLocalDeployment").equals("true")) {
                Config config = configList.get(0);
                boolean loginFromLdap = config.getLdapConfig().isLogin();
                if (loginFromLdap) {
                    LdapUser ldapUser = ldapService.findUser(userName);
                    // The "ldap" provider tag lets readers of the context tell a directory-backed
                    // user from the "okta" placeholder added below.
                    if (PropertyValidator.isValid(ldapUser)) {
                        ldapUser.setProvider("ldap");
                        userContext.getContextMap().put("ldapUser", ldapUser);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
        }
        // The fallback runs only when the LDAP step added nothing: a user flagged okta or holding
        // a SAML user id gets a placeholder LdapUser with provider "okta" and an empty group list,
        // so readers of "ldapUser" still see a non-null group list.
        if(userContext.getContextMap().get("ldapUser")==null && (user.isOkta() ||PropertyValidator.isValid(user.getSamlUserId()) )){
            LdapUser ldapUser = new LdapUser();
            ldapUser.setProvider("okta");
            ldapUser.setGroups(new ArrayList<>());
            userContext.getContextMap().put("ldapUser", ldapUser);
        }
        secureUser.setUserContextDTO(userContext);
        }
        return secureUser;
    }

    /**
     * Replaces the base class flow entirely: "sysadmin" is verified locally, any other name
     * through LDAP, and the resulting SecureUser becomes the principal and supplies the
     * authorities of the success token.
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // A null principal yields the user name "NONE_PROVIDED".
        String username = (authentication.getPrincipal() == null) ? "NONE_PROVIDED" : authentication.getName();

        SecureUser user = null;
        try {
            // The exact, case-sensitive name "sysadmin" skips LDAP; the credential must match the
            // BCrypt hash stored on that user row, and a missing row, hash or credential fails in
            // the same way.
            if (authentication.getPrincipal().equals("sysadmin")) {
                User sysUser = userRepository.findByUserNameIgnoreCase("sysadmin");
                if (sysUser == null || sysUser.getPassword() == null || authentication.getCredentials() == null
                        || !new BCryptPasswordEncoder().matches(authentication.getCredentials().toString(), sysUser.getPassword())) {
                    // messages is the base class's MessageSourceAccessor, so the text can be
                    // localized, with "Bad credentials" as the default.
                    throw new BadCredentialsException(messages.getMessage(
                            "AbstractUserDetailsAuthenticationProvider.badCredentials", "Bad credentials"));
                }
                // The token is built directly, without getUserContext, so the sysadmin principal
                // has no UserContextDTO and the token's credentials are an empty string.
                SecureUser sUser = new SecureUser((authentication.getPrincipal().toString()),
                        authentication.getCredentials().toString());
                UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken =
                        new UsernamePasswordAuthenticationToken(sUser,
                                "",
                                sUser.getAuthorities());
                return usernamePasswordAuthenticationToken;
            }

            LOGGER.info("trying to authenticate from LDAP");
            // Only the first Config row is consulted; with no rows, or with LDAP login turned off,
            // the request is refused with ProviderNotFoundException before LDAP is contacted.
            List<Config> configList = configRepository.findAll();
            if (!PropertyValidator.isValid(configList)) {
                LOGGER.warn( "no ldap config found");
                throw new ProviderNotFoundException("provider not allowed");
            }
            Config config = configList.get(0);
            boolean loginFromLdap = config.getLdapConfig().isLogin();
            if(!loginFromLdap){
                LOGGER.warn("no config allowed to login from ldap");
                throw new ProviderNotFoundException("provider not allowed");
            }
            // A false result from LDAP is reported with the same bad-credentials message as the
            // sysadmin path.
            if (!ldapService.authenticateAndAuthorize( username,authentication.getCredentials().toString())) {
                throw new BadCredentialsException(messages.getMessage(
                        "AbstractUserDetailsAuthenticationProvider.badCredentials", "Bad credentials"));
            }

            // The local row is read before the thread-local tenant is set, and the first company
            // returned by findAll supplies the tenant for the group query and the new user's
            // company link.
            User dbUserOld = userRepository.findByUserNameIgnoreCase(username);
            Company company= companyRepository.findAll().get(0);
            // Signing in has no user context yet: the company's tenant scopes this request's queries.
            Map<Object, Object> tenantContext = new HashMap<>();
            tenantContext.put("apiKeyTenant", company.getTenant());
            UserContextDTO.setInLocalThread(tenantContext);
            LdapUser ldapUser = null;
            // A failed lookup is only logged, so the null check below turns it into a single
            // BadCredentialsException.
            try {
                ldapUser = ldapService.findUser(username);
            }catch (Exception e1){
                LOGGER.error(StringUtils.getTraceString(e1));
            }
            if (ldapUser == null) {
                LOGGER.error("Not able to find user from ldap after its being authenticated..");
                throw new BadCredentialsException("User Not found in ldap");
            }
            // Collect the CN parts of the LDAP group distinguished names
            Set<String> groups =new HashSet<>();
            for(String gp:ldapUser.getGroups()){
                // Each distinguished name is split on commas, and every part starting with "CN="
                // keeps the text after its first "=": "CN=Dev,OU=Teams,CN=Ops" gives Dev and Ops,
                // while a part with a leading space or a lowercase "cn=" is skipped.
                String gpArr[] = gp.split(",");
                for(String gpStrArr:gpArr){
                    if(gpStrArr.startsWith("CN=")){
                      groups.add(gpStrArr.substring(gpStrArr.indexOf("=")+1));
                    }
                }
            }
            // The same CN names are passed as both title and external-reference candidates,
            // together with the company's tenant.
            List<Group> matchedGroups = groupRepository.findByTitleInOrExternalReferenceInAndTenant(new ArrayList<String>(groups),new ArrayList<String>(groups), company.getTenant());
            // Only external references equal to an LDAP CN name are kept; a group matched by title
            // alone, or with a null reference, adds nothing, so a group whose reference is
            // "dev-team" counts only if LDAP also returned "dev-team".
            List<String> externalReferencesMatched = matchedGroups.stream().map(Group::getExternalReference).filter(groups::contains).collect(
                    Collectors.toList());
            // An existing user only has its external-reference groups refreshed and saved before
            // the context is rebuilt; guest status, company activity and seat limits are not
            // re-evaluated for them.
            if (dbUserOld != null) {
                dbUserOld.setExternalReferenceGroups(externalReferencesMatched);
                userRepository.save(dbUserOld);

                user = retrieveUser(username);
            } else {
            	// For new LDAP users the tenant comes from the first Config rather than the
            	// company, and the user name is lowercased before saving.
            	try{
                    User dbUser = new User();
                    dbUser.setTenant(config.getTenant());
                    dbUser.setUserName(username.toLowerCase());
                    if(PropertyValidator.isValid(ldapUser.getDisplayName())) {
                    	dbUser.setFullName(ldapUser.getDisplayName());
                    }else {
                    	// Without a display name, the full name joins first and last names with a
                    	// space, and null parts become empty: first "Ann" with a null last name
                    	// gives "Ann ".
                    	dbUser.setFullName(org.apache.commons.lang3.StringUtils.defaultString(ldapUser.getFirstName())+" "+org.apache.commons.lang3.StringUtils.defaultString(ldapUser.getLastName()));
                    }

                    dbUser.setFirstName(ldapUser.getFirstName());
                    dbUser.setLastName(ldapUser.getLastName());
                    // A random password is stored so the row has one, while LDAP remains the
                    // credential check for these users.
                    dbUser.setPassword(UUID.randomUUID().toString());
                    dbUser.setLdap(true);
                    dbUser.setEmail(ldapUser.getEmail());
                    UserCompany uc = new UserCompany();
                    uc.setCompany(company);
                    dbUser.setUserCompanies(new ArrayList<>());
                    dbUser.getUserCompanies().add(uc);
                    dbUser.setExternalReferenceGroups(externalReferencesMatched);

                    // userCount and guestUserCount default to 0 when missing, while the package
                    // limits stay null when absent, and the checks below treat that null
                    // differently for guests and regular users.
                    Map<String, Long> packageDetailsCount = userService.getPackageLimitCount(company);
                    Long usersCount = packageDetailsCount.getOrDefault("userCount", 0L);
                    Long guestUserCount = packageDetailsCount.getOrDefault("guestUserCount", 0L);
                    Long pkgUsersCount = packageDetailsCount.get("pkgUserCount");
                    Long pkgGuestUsersCount = packageDetailsCount.get("pkgGuestUserCount");
                    List<Group> matchedGroupsFiltered = new ArrayList<>();
                    if (PropertyValidator.isValid(matchedGroups)) {
                        for (Group gp : matchedGroups) {
                            // Only non-archived groups of the company's tenant count; any such
                            // group meant for guests makes the user a guest, on both the user and
                            // its company link, provided the company has guests enabled.
                            if (!gp.isArchive()&& gp.getTenant().equals(company.getTenant())) {
                                matchedGroupsFiltered.add(gp);
                                if (gp.isForGuestUsers() && company.isGuestEnabled()) {
                                    LOGGER.debug("setting user as guest");
                                    dbUser.setIsGuest(true);
                                    dbUser.getUserCompanies().get(0).setIsGuest(true);
                                }
                            }
                        }
                    }
                    // When no group qualified and the LDAP config asks for it, the company link is
                    // created inactive instead of the user being refused.
                    if (!PropertyValidator.isValid(matchedGroupsFiltered) && config.getLdapConfig().isAddAsInActiveUser()) {
                        dbUser.getUserCompanies().get(0).setIsActive(false);
                    }

                    LOGGER.debug("package guest users:" + pkgGuestUsersCount + " active guest users:" + guestUserCount);
                    LOGGER.debug("package users:" + pkgUsersCount + " active users:" + usersCount);
                    // The limit starts as exceeded and is cleared case by case. A user whose
                    // getIsActive is false never takes a seat. A guest fits when there is no guest
                    // limit or at least one seat remains, so a limit of 10 with 10 active guests
                    // leaves 0 and is refused. A regular user fits when a seat remains or the
                    // limit is -1.
                    boolean isLimitExceeded = true;
                    String userType = "users";
                    if (!dbUser.getIsActive()) {
                        isLimitExceeded = false;
                    } else if (dbUser.getIsGuest()) {
                        userType = "guest users";
                        if (pkgGuestUsersCount == null || (pkgGuestUsersCount - guestUserCount) > 0) {
                            isLimitExceeded = false;
                        }
                    } else if (!dbUser.getIsGuest()) {
                        if ((pkgUsersCount - usersCount) > 0 || pkgUsersCount == -1) {
                            isLimitExceeded = false;
                        }
                    }
                    // Over the limit, the user is not saved, yet the call returns a successful
                    // Authentication whose SecureUser has loginWithError set and the error "users
                    // limit reached" or "guest users limit reached", leaving callers to read those
                    // fields.
                    if (isLimitExceeded) {
                        user = new SecureUser(dbUser.getUserName(), "");
                        user.setLoginWithError(true);
                        user.setError(userType + " limit reached");
                        return createSuccessAuthentication(user, authentication, user);
                    }
                    // The row is saved first so that retrieveUser can load it and its company link
                    // through the repository.
                    dbUser = userRepository.save(dbUser);
                    user = retrieveUser(username);
            	}catch(Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            	}

            }

        } catch (UsernameNotFoundException notFound) {
            // A UsernameNotFoundException from the lookups surfaces as an
            // InternalAuthenticationServiceException with a fixed message.
            throw new InternalAuthenticationServiceException("internal authentcation exception");
        } finally {
            // The thread-local tenant is cleared on every exit, including the sysadmin return and
            // the limit-reached return, so a pooled thread never carries it into the next request.
            UserContextDTO.setInLocalThread(null);
        }
        Assert.notNull(user, "retrieveUser returned null - a violation of the interface contract");
        return createSuccessAuthentication(user, authentication, user);
    }

    /**
     * Calls SecurityContextHolder.setStrategyName at startup to switch to inheritable thread-local
     * storage, so threads started from a request thread inherit its authentication.
     */
    @Bean
    public MethodInvokingFactoryBean methodInvokingFactoryBean() {
        MethodInvokingFactoryBean methodInvokingFactoryBean = new MethodInvokingFactoryBean();
        methodInvokingFactoryBean.setTargetClass(SecurityContextHolder.class);
        methodInvokingFactoryBean.setTargetMethod("setStrategyName");
        methodInvokingFactoryBean.setArguments(new String[]{"MODE_INHERITABLETHREADLOCAL"});
        return methodInvokingFactoryBean;
    }

    @Bean
    public WebMvcConfigurer corsConfigurer() {
        return new WebMvcConfigurerAdapter() {
            @Override
            public void addCorsMappings(CorsRegistry registry) {
                registry.addMapping("/*")
						.allowedOrigins("*");
            }
        };
    }
}
