package com.bradevan.safe.init;

import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.Oauth2ConfigRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.resource.PrincipalExtractor;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoTokenServices;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configurers.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.filter.OAuth2ClientAuthenticationProcessingFilter;
import org.springframework.security.oauth2.client.filter.OAuth2ClientContextFilter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.security.web.authentication.rememberme.RememberMeDisablerFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.web.filter.CompositeFilter;

@Configuration
@EnableOAuth2Client
public class WebSecurityConfiguration extends GlobalAuthenticationConfigurerAdapter {

    @Autowired
    UserRepository userRepository;
    
    @Autowired
	private GroupRepository groupRepository;

    @Autowired
    private SessionRegistry sessionRegistry;

    @Autowired
    AlmAccountRepository almAccountRepository;

    @Autowired
    OAuth2ClientContext oauth2ClientContext;

    @Autowired
    CustomAuthenticationSuccessHandler customAuthenticationSuccessHandler;
    @Autowired
    CustomAuthenticationFailureHandler customAuthenticationFailureHandler;

    @Autowired
    CustomAuthenticationProvider customAuthenticationProvider;

    @Autowired
    private InvitationRepository invitationRepository;
    
    @Autowired
	private AppConfig.MongoConfig mongoConfig;

    @Autowired
    PersistentTokenRepository tokenRepository;
    
    @Autowired
	private CompanyRepository companyRepository;

    @Autowired
    private Environment env;

    @Autowired
	private Oauth2ConfigRepository oauth2ConfigRepository;
    
    @Autowired
	private SAMLConfigRepository samlConfigRepository;
    
    @Autowired
	private UserService userService;
    
   
    /**
     * Used as the session cookie name in `cookieSerializer` and as a cookie deleted on logout, so
     * changing it keeps the two in step.
     */
    private String sessionId="JSESSIONID";

    protected static String lockedAccountMsg="Your account has been locked, Please contact your administrator.";


    private static final Logger LOGGER = LoggerFactory.getLogger(WebSecurityConfiguration.class);

    /**
     * Registers the user-details lookup and two explicit providers on the global builder, which
     * the filter chains below use.
     */
    @Override
    public void init(AuthenticationManagerBuilder auth) throws Exception {
        // An unset `plainpass` variable gives null, which fails the equals test, so the BCrypt
        // encoder is attached unless the variable is exactly "true".
        if(!"true".equals(System.getenv("plainpass"))) {
            auth.userDetailsService(userDetailsService()).passwordEncoder(passwordEncoder());
        }else{
            auth.userDetailsService(userDetailsService());
        }

        // The custom provider is added before the DAO provider, so it sees each authentication
        // attempt first.
        auth.authenticationProvider(customAuthenticationProvider);
        auth.authenticationProvider(authProvider());
    }

    @Bean
    UserDetailsService userDetailsService() {

        return new UserDetailsService() {

            @Override
            public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
                // Every username lookup, from form login, the DAO provider and remember-me alike,
                // goes through the custom provider's user context.
                return customAuthenticationProvider.getUserContext(username);
            }
        };
    }

    /** The public API answers to API keys (HTTP basic "user:apiKey"), checked by PublicPathInterceptor, not to sign-in. */
    @Configuration
    @Order(99)
    static class PublicApiSecurityConfig extends WebSecurityConfigurerAdapter {

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.antMatcher("/api/**").authorizeRequests().anyRequest().permitAll().and().csrf().disable();
        }
    }

    /**
     * Non-static inner class, so it reads `env`, `tokenRepository` and the provider beans of the
     * enclosing configuration.
     */
    @Configuration
    @EnableWebSecurity
    class WebSecurityConfig extends WebSecurityConfigurerAdapter {

        @Autowired
        CustomLogoutHandler logoutHandler;


        @Override
        protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        	auth.authenticationProvider(authProvider());
            super.configure(auth);
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {

            // Matchers are tried in order and the first match wins, so any path not listed falls
            // through to `anyRequest().authenticated()`.
            http.authorizeRequests()
                    .antMatchers("/authFailure").permitAll()
                    .antMatchers("/login/**").permitAll()
                    .antMatchers("/signout/**").permitAll()
                    .antMatchers("/signup/**").permitAll()
                    .antMatchers("/welcome/**").permitAll()
                    .antMatchers("/peer/push/**").permitAll()
                    .antMatchers("/admin/setup/user/**").permitAll()
                    .antMatchers("/user/confirmemail/**").permitAll()
                    .antMatchers("/user/updatepassword/**").permitAll()
                    .antMatchers("/system/**").permitAll()
                    .antMatchers("/maintenance").permitAll()
                    .antMatchers("/user/setup/**").permitAll()
                    .antMatchers("/user/verification/**").permitAll()
                    .antMatchers("/user/verifyinvite/**").permitAll()
                    .antMatchers("/userslimit/**").permitAll()
                    .antMatchers("/publicconfidencevotesurvey/**").permitAll()
                    .antMatchers("/user/getsocialinfo/**").permitAll()
                    .antMatchers("/user/acceptinvite/**").permitAll()
                    .antMatchers("/username/**").permitAll()
                    .antMatchers("/assets/**").permitAll()
                    .antMatchers("/webjars/**").permitAll()
                    .antMatchers("/webhook/**").permitAll()
                    .antMatchers("/tfswebhook/**").permitAll()
                    .antMatchers("/forgotpassword/**").permitAll()
                    .antMatchers("/resetpassword").permitAll()
                    .antMatchers("/app/version").permitAll()
                    .antMatchers("/app/health").permitAll()
                    .antMatchers("/share/**").permitAll()
                    .antMatchers("/pijourney/public_share/**").permitAll()
                    .antMatchers("/graphx/public_share/**").permitAll()
                    .antMatchers("/download-pdf/**").permitAll()
                    .antMatchers("/app/loggedin").permitAll()
                    .antMatchers("/privacystatement").permitAll()
                    .antMatchers("/api/**").permitAll()
                    .antMatchers("/public/**").permitAll()
                    .anyRequest().authenticated()

                    .and()
                    .httpBasic()
                    .and()
                    .addFilterBefore(ssoFilter(), BasicAuthenticationFilter.class)
            ;

            // The API is exempt from CSRF in every environment, on top of either branch below.
            http.csrf().ignoringAntMatchers("/api/**").and();

            // CSRF is only enforced on non-local prod deployments; everywhere else it is ignored for all paths
            if(!(env.getProperty("isLocalDeployment").equals("true")) && env.getProperty("app.env").equals("prod")){
                http.csrf()
                        .ignoringAntMatchers("/tfswebhook/**")
                        .ignoringAntMatchers("/webhook/**")
                        .ignoringAntMatchers("/system/**")
                        .ignoringAntMatchers("/maintenance")
                        .ignoringAntMatchers("/assets/**")
                        .ignoringAntMatchers("/login/oktasaml")
                        .ignoringAntMatchers("/login/saml/**")
                        .ignoringAntMatchers("/logout/saml/**")
                        .ignoringAntMatchers("/login/tfs")
                        .ignoringAntMatchers("/peer/push/**")
                        .ignoringAntMatchers("/pijourney/public_share/**")
                        .ignoringAntMatchers("/graphx/public_share/**")
                        .and();
            } else {
                http.csrf().ignoringAntMatchers("/**").and();
            }

			// Remember-me tokens are stored through `tokenRepository` and last 100 * 24 * 60 * 60
			// = 8,640,000 seconds, 100 days; outside prod the cookie is not secure and has a null
			// domain, so it stays host-only.
			http.rememberMe().useSecureCookie(env.getProperty("app.env").equals("prod"))
					.rememberMeCookieDomain((env.getProperty("app.env").equals("prod"))?env.getProperty("server.domain"):null)
					.rememberMeParameter("rmb")
					.tokenValiditySeconds(100 * 24 * 60 * 60)
					.tokenRepository(tokenRepository);
			
			// Saves the request that was refused in the HTTP session, so after login the success
			// handler can find where the user was going.
			http.requestCache().requestCache(new HttpSessionRequestCache());
			http.exceptionHandling().authenticationEntryPoint(new ReturnToLoginEntryPoint("/login"));
            // The login form must post fields named "u" and "p"; `/signout` matches any HTTP
            // method, invalidates the session and clears the session cookie and the "auth_method"
            // cookie.
            http.formLogin().successHandler(customAuthenticationSuccessHandler)
                    .failureHandler(customAuthenticationFailureHandler).loginPage("/login")
                    .usernameParameter("u").passwordParameter("p").permitAll()
                    .and()
                    .logout()
                    .logoutSuccessHandler(logoutHandler)
                    .logoutRequestMatcher(new AntPathRequestMatcher("/signout"))
                    .deleteCookies(new String[]{sessionId, "auth_method"})
            .invalidateHttpSession(true)
            ;

			// Placed ahead of the username/password filter, so it runs before form-login
			// processing on every request through this chain.
			http.addFilterBefore(new RememberMeDisablerFilter(userRepository),UsernamePasswordAuthenticationFilter.class);


            // only allow framing by pages of the same origin
            http.headers().frameOptions().sameOrigin();

            // track sessions so that logged-in users can be listed
            http.sessionManagement().maximumSessions(100).sessionRegistry(sessionRegistry);
        }

    }

    @Bean
    public SessionRegistry sessionRegistry() {
        // The same registry instance is injected into the `sessionRegistry` field above and used
        // by session management.
        return new SessionRegistryImpl();
    }

    @Bean
    public PasswordEncoder passwordEncoder()   {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public DaoAuthenticationProvider authProvider(){
        // DAO provider that checks passwords against BCrypt hashes, with users loaded through the
        // same lookup `init` uses.
        DaoAuthenticationProvider authProvider = new DaoAuthenticationProvider();
        authProvider.setUserDetailsService(userDetailsService());
        authProvider.setPasswordEncoder(passwordEncoder());
        return authProvider;
    }


    @Bean
    CookieSerializer cookieSerializer() {

        // Default Max-Age is 60 * 60 * 24 * 2 = 172,800 seconds.
        final int DEFAULT_MAX_AGE = 60 * 60 * 24 * 2; // 2 days

        final String COOKIE_NAME = this.sessionId;
        // `"prod".equals` makes a missing `app.env` count as non-prod, so such a cookie is neither
        // secure nor bound to a domain.
        final boolean PROD = "prod".equals(env.getProperty("app.env"));
        final String DOMAIN = PROD?env.getProperty("server.domain"):null;
        final boolean SECURE = PROD;

        return new DefaultCookieSerializer() {

            @Override
            public void writeCookieValue(CookieValue cookieValue) {
                // Each write builds a fresh serializer, so its Max-Age can differ per request.
                int maxAge = DEFAULT_MAX_AGE;

                Object requestedMaxAge = cookieValue.getRequest().getAttribute("REQ_SESSION_COOKIE_MAX_AGE_SECS");
                // Only an Integer attribute is used; for example 3600 gives Max-Age=3600, while a
                // String "3600" or no attribute leaves 172,800.
                if (requestedMaxAge instanceof Integer) {
                    maxAge = (int) requestedMaxAge;
                }

                LOGGER.debug("Setting cookie Max-Age to " + maxAge + " seconds");

                final DefaultCookieSerializer ourSerializer = new DefaultCookieSerializer();
                // Set the actual Max-Age based on the http request attributes
                ourSerializer.setCookieName(COOKIE_NAME);
                ourSerializer.setCookieMaxAge(maxAge);
                // The cookie is always HttpOnly, so page scripts cannot read the session id.
                ourSerializer.setUseHttpOnlyCookie(true);

                if(SECURE) {
                    ourSerializer.setUseSecureCookie(true);
                }

                // A null or empty `server.domain` leaves the cookie host-only.
                if(DOMAIN!=null && !DOMAIN.isEmpty()) {
                    ourSerializer.setDomainName(DOMAIN);
                }

                // write the cookie
                ourSerializer.writeCookieValue(cookieValue);
            }

            @Override
            public List<String> readCookieValues(HttpServletRequest request) {
                // Reads with the same name, secure flag and domain as `writeCookieValue`, so the
                // session id written can be found again.
                DefaultCookieSerializer base = new DefaultCookieSerializer();
                base.setCookieName(COOKIE_NAME);
                if(SECURE){
                    base.setUseSecureCookie(true);
                }

                if(DOMAIN!=null && !DOMAIN.isEmpty()) {
                    base.setDomainName(DOMAIN);
                }

                return base.readCookieValues(request);
            }
        };
    }

    @Bean
    public PrincipalExtractor getPrincipalExtractor() {
        // Turns the user-info map from the OAuth provider into a `SecureUser`, keyed by its
        // "email" entry.
        return map -> {

            String oauthId = (String) map.get("email");

            Map<String, String> infoMap = new HashMap<>();
            infoMap.put("name", (String) map.get("name"));
            infoMap.put("email", (String) map.get("email"));
            SecureUser secureUser = customAuthenticationProvider.getUserContext(oauthId);
            // An email with no stored user still logs in as a new `SecureUser` built from that
            // email, so later steps must expect a principal without a saved record.
            if(secureUser==null) {
                secureUser = new SecureUser(oauthId, "");
            }
            // Attaches the provider's name and email to the principal whether or not a stored user
            // was found.
            secureUser.setOauthInfoMap(infoMap);

            return secureUser;
        };
    }

    @Bean
    public FilterRegistrationBean oauth2ClientFilterRegistration(OAuth2ClientContextFilter filter) {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(filter);
        // A low order value puts the OAuth2 client context filter early in the servlet chain; it
        // turns a user-redirect-required exception into a redirect to the authorization server.
        registration.setOrder(-100);
        return registration;
    }

    @Bean
    public ClientResources okta() {
        // `okta()` and `google()` are separate beans, so each holds its own client settings.
        return new ClientResources();
    }

    @Bean
    public ClientResources google() {
        return new ClientResources();
    }

    private Filter ssoFilter() {
        // `CompositeFilter` runs the filters in list order, and each one handles only requests on
        // its own path, passing the rest through.
        CompositeFilter filter = new CompositeFilter();
        List<Filter> filters = new ArrayList<>();
        filters.add(ssoFilterGoogle(google(), "/login/google"));
        // The same SAML filter type is registered twice, once for login paths and once for logout
        // paths.
        filters.add(samlFilterAzure(okta(), "/login/saml/**"));
        filters.add(samlFilterAzure(okta(), "/logout/saml/**"));
        filter.setFilters(filters);
        return filter;
    }

    private Filter ssoFilterGoogle(ClientResources client, String path) {
        // The filter acts only on `path`; it fetches a token through a REST template that shares
        // the request-scoped client context.
        OAuth2ClientAuthenticationProcessingFilter oAuth2ClientAuthenticationFilter = new OAuth2ClientAuthenticationProcessingFilter(path);
        OAuth2RestTemplate oAuth2RestTemplate = new OAuth2RestTemplate(client.getGoogleClient(), oauth2ClientContext);
        oAuth2ClientAuthenticationFilter.setRestTemplate(oAuth2RestTemplate);
        // The token is checked by calling the provider's user-info URI, and the response becomes
        // the principal through `getPrincipalExtractor`.
        UserInfoTokenServices tokenServices = new UserInfoTokenServices(client.getGoogleResource().getUserInfoUri(),
                client.getGoogleClient().getClientId());
        tokenServices.setRestTemplate(oAuth2RestTemplate);
        tokenServices.setPrincipalExtractor(getPrincipalExtractor());
        oAuth2ClientAuthenticationFilter.setTokenServices(tokenServices);
        // Shares the form-login success and failure handlers, so SSO and password logins end in
        // the same place.
        oAuth2ClientAuthenticationFilter.setAuthenticationSuccessHandler(customAuthenticationSuccessHandler);
        oAuth2ClientAuthenticationFilter.setAuthenticationFailureHandler(customAuthenticationFailureHandler);
        return oAuth2ClientAuthenticationFilter;
    }


    private Filter ssoFilterOkta(ClientResources client, String path) {
        // Builds an OAuth2 filter on `path` that gets the custom provider for user lookup and the
        // repositories it reads.
        OktaOauth2Filter oktaOauth2Filter = new OktaOauth2Filter(path, customAuthenticationProvider);

        oktaOauth2Filter.setAuthenticationSuccessHandler(customAuthenticationSuccessHandler);
        oktaOauth2Filter.setAuthenticationFailureHandler(customAuthenticationFailureHandler);
        oktaOauth2Filter.setUserRepository(this.userRepository);
        oktaOauth2Filter.setOauth2ConfigRepository(this.oauth2ConfigRepository);

        return oktaOauth2Filter;

    }

    private Filter samlFilterOkta(ClientResources client, String path) {
        // Builds a SAML request filter that reads SAML settings from `samlConfigRepository` and
        // company data for the login.
        OktaSamlRequestFilter oktaSamlRequestFilter = new OktaSamlRequestFilter(path, customAuthenticationProvider, 
        		samlConfigRepository);

        oktaSamlRequestFilter.setAuthenticationSuccessHandler(customAuthenticationSuccessHandler);
        oktaSamlRequestFilter.setAuthenticationFailureHandler(customAuthenticationFailureHandler);
        oktaSamlRequestFilter.setUserRepository(this.userRepository);
        oktaSamlRequestFilter.setSamlConfigRepository(this.samlConfigRepository);
        oktaSamlRequestFilter.setCompanyRepository(this.companyRepository);

        return oktaSamlRequestFilter;

    }
    
    private Filter samlFilterAzure(ClientResources client, String path) {
        // Receives `env` and repositories for users, groups, invitations, companies and tokens,
        // plus the user service and Mongo settings, as its collaborators on a SAML login.
        AzureSamlRequestFilter azureSamlRequestFilter = new AzureSamlRequestFilter(path, customAuthenticationProvider, 
        		samlConfigRepository, env);

        azureSamlRequestFilter.setAuthenticationSuccessHandler(customAuthenticationSuccessHandler);
        azureSamlRequestFilter.setAuthenticationFailureHandler(customAuthenticationFailureHandler);
        azureSamlRequestFilter.setUserRepository(this.userRepository);
        azureSamlRequestFilter.setSamlConfigRepository(this.samlConfigRepository);
        azureSamlRequestFilter.setCompanyRepository(this.companyRepository);
        azureSamlRequestFilter.setGroupRepository(this.groupRepository);
        azureSamlRequestFilter.setInvitationRepository(this.invitationRepository);
        azureSamlRequestFilter.setMongoConfig(this.mongoConfig);
        azureSamlRequestFilter.setUserService(this.userService);
        azureSamlRequestFilter.setTokenRepository(this.tokenRepository);

        return azureSamlRequestFilter;

    }

    private Filter ssoFilterTfs(String path) {
        TFSOauth2ADFilter2 tFSOauth2Filter = new TFSOauth2ADFilter2(path, customAuthenticationProvider);
        
        // These setters are static, so the client id, secret and redirect URL are shared by every
        // instance of the class.
        TFSOauth2ADFilter2.setClientId(env.getProperty("tfs.client-id"));
        TFSOauth2ADFilter2.setClientSec(env.getProperty("tfs.client-secret"));
        TFSOauth2ADFilter2.setRedirectUrl(env.getProperty("tfs.redirectUrl"));

        tFSOauth2Filter.setAuthenticationSuccessHandler(customAuthenticationSuccessHandler);
        tFSOauth2Filter.setAuthenticationFailureHandler(customAuthenticationFailureHandler);
        tFSOauth2Filter.setUserRepository(this.userRepository);
        return tFSOauth2Filter;

    }
}
