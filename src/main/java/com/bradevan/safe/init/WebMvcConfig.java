/*
 * Registers two Spring MVC interceptors in order: an anonymous one that checks each request before
 * and after the controller, then a PublicPathInterceptor built from the injected repositories and
 * services. Before the controller, the first interceptor sends listed server names to the error
 * page and sends users who still need an MFA code to the MFA pages. On cloud domains it also
 * matches the host's subdomain against the user's companies to set the tenant or redirect. After
 * the controller, it enforces password expiry, the user's active status, forced SAML login and
 * company activation by redirecting. Both phases read the current user from UserContextUtil, and
 * the container customizer does nothing.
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
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * The config class for Web MVC configuration
 *
 */
@Configuration
class WebMvcConfig extends WebMvcConfigurerAdapter
		implements EmbeddedServletContainerCustomizer {

	/** The IPV4 pattern. */
	private static final Pattern PATTERN = Pattern
			.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");


	/**
	 * Path prefixes that bypass the MFA redirect in preHandle, so the pages that redirect leads to
	 * stay reachable; matching uses startsWith, so "/mfa" alone would already cover
	 * "/mfaactivation".
	 */
	private final static String[] excludedUri = { "/mfa", "/postcode", "/admin/postreccode", "/mfaactivation",
			"/admin/generateRecoveryCode", "/admin/enableMFA", "/accounts", "/activation" };

	/** The environment. */
	@Autowired
	private Environment env;

	/** The user repository. */
	@Autowired
	private UserRepository userRepository;

	/** The mongo template. */
	@Autowired
	private MongoTemplate mongoTemplate;

	/** The user api key repository. */
	@Autowired
	private UserApiKeyRepository userApiKeyRepository;

	/** The api service. */
	@Autowired
	private APIService apiService;

	/** The company repository. */
	@Autowired
	private CompanyRepository companyRepository;

	/** The server cache repository. */
	@Autowired
	private ServerCacheRepository serverCacheRepository;

	/** The saml config repository. */
	@Autowired
	private SAMLConfigRepository sAMLConfigRepository;

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(WebMvcConfig.class);

	/** The user service. */
	@Autowired
	private UserService userService;

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter#addInterceptors(org.springframework.web.servlet.config.annotation.InterceptorRegistry)
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Interceptors run in registration order, so this preHandle runs before
		// PublicPathInterceptor's, and returning false here stops both the later interceptors and
		// the controller.
		registry.addInterceptor(new HandlerInterceptor() {

			// This method is invoked before controller
			/**
			 * Pre handle.
			 *
			 * @param request the request
			 * @param response the response
			 * @param handler the handler
			 * @return true, if successful
			 * @throws Exception the exception
			 */
			@Override
			public boolean preHandle(HttpServletRequest request,
					HttpServletResponse response, Object handler)
					throws Exception {

				// Requests whose server name is one of these addresses go to the error page;
				// requests already aimed at /system/error are let through, which avoids a redirect
				// loop.
				List<String> ipList = Arrays.asList("203.0.113.10", "203.0.113.11", "203.0.113.12");
				// SAML login callbacks skip every preHandle check and fall through to return true.
				if (request.getRequestURI().endsWith("/login/saml")) {

				} else if (ipList.contains(request.getServerName()) && !request.getRequestURI().endsWith("/system/error")) {
					response.setStatus(HttpStatus.NOT_FOUND.value());
					response.sendRedirect("/system/error");
					// Returning false ends handling here, so the redirect is the whole response.
					return false;
				}
				else {
					String requestUri = request.getRequestURI();
					String origin = SystemUtil.getOrigin(request);

					// True when the path starts with any excluded prefix, e.g.
					// "/admin/enableMFA/step2".
					boolean isExcluded = Arrays.stream(excludedUri).anyMatch(requestUri::startsWith);

					// skipMfa is true only when a user context exists and holds an LDAP user, so
					// LDAP logins never get the MFA redirect.
					boolean skipMfa = (PropertyValidator.isValid(UserContextUtil.getUserContext())
							&& PropertyValidator.isValid(UserContextUtil.getUserContext().getldapUser()));

					if (!skipMfa && UserContextUtil.getUserContext() != null
							&& UserContextUtil.getUserContext().getLoggedInUser() != null
							&& UserContextUtil.getUserContext().getLoggedInUser().isRequireMFACode() && !isExcluded) {
						User user = UserContextUtil.getUserContext().getLoggedInUser();
						// A stored MFA secret means the user only has to enter a code at /mfa;
						// without one they must first set MFA up at /mfaactivation.
						if (user.getMfaCodeSec() != null) {
							response.sendRedirect(origin + "/mfa");
						} else {
							response.sendRedirect(origin + "/mfaactivation");
						}
						return false;
					}
					String appSubDomain = env.getProperty("server.default.subdomain");
					String accessDomain = request.getServerName();

					if (PATTERN.matcher(accessDomain).matches() || env.getProperty("isLocalDeployment").equals("true")
							|| "true".equals(env.getProperty("maintenance")) || request.getRequestURI().startsWith("/welcome")
							|| request.getRequestURI().startsWith("/app/loggedin")) {

					} else if (!SystemUtil.isCloudDomain(accessDomain)) {

					} else {
						// parts splits the host into labels, e.g. "acme.example.com" gives [acme,
						// example, com], so the first label is the subdomain.
						List<String> parts = InternetDomainName.from(accessDomain).parts();
						// Resolution runs only for a logged-in context, outside /accounts, for
						// hosts with more than one label, and when autologin=true is not set.
						if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getUserContextDTO() != null
								&& !request.getRequestURI().contains("/accounts") && parts.size() > 1
								&& !"true".equals(request.getParameter("autologin"))) {
							String parentDomain = accessDomain;
							String subDomain = "";
							SecureUser secureUser = UserContextUtil.getUserContext();

							if (parts.size() > 1) {

								// topPrivateDomain strips the subdomain using the public suffix
								// list, e.g. "acme.example.com" gives "example.com".
								parentDomain = InternetDomainName.from(accessDomain).topPrivateDomain().toString();
								subDomain = parts.get(0);
							}

							List<Company> companies = (List<Company>) secureUser.getUserContextDTO().getContextMap().get("companies");
							// With no valid company list in the context, the request proceeds
							// without a tenant being chosen here.
							if (!PropertyValidator.isValid(companies)) {
								secureUser.getUserContextDTO().getContextMap().put("tenant",
										secureUser.getUserContextDTO().getContextMap().get("tenant"));
								return true;
							}
							if (companies.size() == 1 && !subDomain.equals(companies.get(0).getUrlPrefix())) {
								if (subDomain.equals(appSubDomain)) {
									secureUser.getUserContextDTO().getContextMap().put("tenant",
											companies.get(0).getTenant());
									String pathInfo = request.getRequestURI();
									LOGGER.debug("Path info is :" + pathInfo);
									response.sendRedirect(request.getScheme() + "://" + companies.get(0).getUrlPrefix()
											+ "." + parentDomain + ":" + request.getServerPort());
								} else {
									response.sendRedirect("/accounts?v=false");
								}
								return false;
							}
							// With several companies, the first whose urlPrefix equals the
							// subdomain sets the tenant and the request continues.
							for (Company company : companies) {
								if (company.getUrlPrefix().equals(subDomain)) {
									secureUser.getUserContextDTO().getContextMap().put("tenant", company.getTenant());
									return true;
								}
							}
							// invalid host
							if (subDomain.equals(appSubDomain)) {
								// Here no company matched; v is true only when the unmatched host
								// was the default subdomain.
								response.sendRedirect("/accounts?v=true");
							} else {
								response.sendRedirect("/accounts?v=false");
							}
							return false;
						}
					}
					return true;
				}
				return true;
			}

			// This method is invoked after controller
			/**
			 * Post handle.
			 *
			 * @param request the request
			 * @param response the response
			 * @param handler the handler
			 * @param modelAndView the model and view
			 * @throws Exception the exception
			 */
			@Override
			public void postHandle(HttpServletRequest request,
					HttpServletResponse response, Object handler,
					ModelAndView modelAndView) throws Exception {
				// Requests to the pages these checks redirect to are skipped, so the checks never
				// redirect a user away from the page they were just sent to.
				if (request.getRequestURI().endsWith("/login/saml") || request.getRequestURI().endsWith("/mfa")
						|| request.getRequestURI().endsWith("/mfaactivation")
						|| request.getRequestURI().endsWith("/resetpassword")
						|| request.getRequestURI().endsWith("/accounts") || request.getRequestURI().endsWith("/denied")
						|| request.getRequestURI().endsWith("/activation")) {
				} else if (UserContextUtil.getUserContext() != null
						&& UserContextUtil.getUserContext().getLoggedInUser() != null) {
					// The user is reloaded by id and the current company looked up by the
					// context's company id; every check below reads these two objects.
					User userObject = userRepository.findOne(
							UserContextUtil.getUserContext().getLoggedInUser().getId());
					Company loggedInCompany = companyRepository
							.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
					// Password expiry applies only when the company has a security policy whose
					// duration is not -1 and the user did not log in through LDAP.
					if (loggedInCompany.getSecurityPolicy() != null
							&& loggedInCompany.getSecurityPolicy().getPasswordChangeDuration() != -1
							&& UserContextUtil.getUserContext().getUserContextDTO().getContextMap().get("ldapUser") == null) {
						// The baseline is the policy's expirySetOn date, replaced by the date of
						// the last password-history entry when the user has a history.
						Date lastChangedPasswordDate = loggedInCompany.getSecurityPolicy().getExpirySetOn();
						if (userObject.getPasswordHistory() != null) {
							lastChangedPasswordDate = userObject.getPasswordHistory()
									.get(userObject.getPasswordHistory().size() - 1).getDate();
						}
						if (lastChangedPasswordDate != null) {
							int chageDuration = loggedInCompany.getSecurityPolicy().getPasswordChangeDuration();
							if (chageDuration != -1) {
								// The duration is added in days: a password changed on day 10 with
								// a duration of 30 expires on day 40, and any request after that
								// moment is redirected.
								Calendar c = Calendar.getInstance();
								c.setTime(lastChangedPasswordDate);
								c.add(Calendar.DATE, chageDuration);
								lastChangedPasswordDate = c.getTime();
								if (new Date().after(lastChangedPasswordDate)) {
									// The reset token is the user id and the current time as JSON,
									// encrypted, saved on the user, then passed as t together with
									// the duration as expired.
									JSONObject jObj = new JSONObject();
									jObj.put("id", userObject.getId());
									long time = System.currentTimeMillis();
									jObj.put("time", time);
									String param = jObj.toString();
									Map<String, String> map = new HashMap<String, String>();
									String encryptedParams = EncDecUtility.encryptSimple(param);
									userObject.setResetPasswordEncryption(encryptedParams);
									userRepository.save(userObject);
									response.sendRedirect("/resetpassword?t=" + encryptedParams + "&expired=" + chageDuration);
									return;
								}
							}
						}

					}
					// A user who is inactive in the current company is denied, even when the
					// password is still valid.
					if (!userObject.getIsActive(UserContextUtil.getUserContext().getCurrentCompanyId())) {
						response.sendRedirect("/denied");
						return;
					}
					LdapUser ldapUser = (LdapUser) UserContextUtil.getUserContext().getUserContextDTO().getContextMap()
							.get("ldapUser");
					// For non-LDAP users, isAdmin comes from the user's membership in the
					// logged-in company, and the last matching entry wins. Non-admins without
					// credential login are denied when the tenant's SAML config forces SAML login.
					if (ldapUser == null) {
						boolean isAdmin = false;
						for (UserCompany uc : userObject.getUserCompanies()) {
							if (uc.getCompany().getId().equals(loggedInCompany.getId())) {
								isAdmin = uc.getIsAdmin();
							}
						}
						if (isAdmin == false && userObject.isAllowCredentialLogin() == false) {
							SAMLConfig samlConfig = sAMLConfigRepository.findByTenant(loggedInCompany.getTenant());
							if (samlConfig != null && samlConfig.isForceLogin()) {
								response.sendRedirect("/denied?saml=true");
								return;
							}
						}
					}
					// A company that is not yet activated sends every user to /activation.
					if (PropertyValidator.isValid(loggedInCompany) && !loggedInCompany.isActivated()) {
						response.sendRedirect("/activation");
						return;
					}
				}
			}

			// This method is invoked after completion of request response
			// cycle, i.e., after sending response to client
			/**
			 * After completion.
			 *
			 * @param request the request
			 * @param response the response
			 * @param handler the handler
			 * @param ex the ex
			 * @throws Exception the exception
			 */
			@Override
			public void afterCompletion(HttpServletRequest request,
					HttpServletResponse response, Object handler, Exception ex)
					throws Exception {
			}

		});
		// Registered second, so it runs only for requests the first interceptor let through.
		registry.addInterceptor(new PublicPathInterceptor(serverCacheRepository, apiService, mongoTemplate, userRepository, userService));
	}

	/**
	 * Customize.
	 *
	 * @param container
	 *            the container
	 */
	@Override
	public void customize(ConfigurableEmbeddedServletContainer container) {
	}

}
