/*
 * Handles SAML single sign-on and logout for the tenant whose company is resolved from the request
 * host, or for the first stored company in a local deployment. Each request puts that tenant in
 * the thread-local user context and fills a copy of a template configuration with the tenant's
 * SAMLConfig values. The validator then turns that configuration into an Application. GET requests
 * produce either a redirect or an auto-submitting signed form, and POSTs to the signed endpoints
 * are passed on to the identity provider with a 307. Any other POST carries the provider's answer:
 * doPost flattens it into an attribute map, and attemptAuthentication turns that map into a new or
 * updated User, an authentication token and, depending on the company's security policy, a
 * remember-me cookie. Repositories, the user service, the token repository and the Mongo config
 * arrive through setters and must be set before requests reach the filter.
 */
package com.bradevan.safe.init;

import com.google.common.net.InternetDomainName;
import com.okta.saml.Application;
import com.okta.saml.Configuration;
import com.okta.saml.SAMLLogoutRequest;
import com.okta.saml.SAMLRequest;
import com.okta.saml.SAMLResponse;
import com.okta.saml.SAMLValidator;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


import org.apache.commons.codec.binary.Base64;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;
import org.opensaml.ws.security.SecurityPolicyException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.w3c.dom.Element;

/**
 * <code>Azure SAML request Filter,</code> Authentication filter that handles SAML single sign-on
 * and logout against the tenant's configured identity provider.
 */

public class AzureSamlRequestFilter extends AbstractAuthenticationProcessingFilter {

	protected static final String SAML_REQUEST = "SAMLRequest";
	/**
	 * Name of the form parameter that doPost reads the Base64-encoded answer from.
	 */
	protected static final String SAML_RESPONSE = "SAMLResponse";
	protected static final String RELAY_STATE = "RelayState";
	/**
	 * Exclusive canonicalization and RSA-SHA256 algorithm URIs that signSamlRequest sets on every
	 * signature it builds.
	 */
	public static final String C14NEXC = "http://www.w3.org/2001/10/xml-exc-c14n#";
	public static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	/**
	 * Relative form targets written by doGet in signed mode. attemptAuthentication recognises them
	 * with endsWith on POST and bounces the body to the provider's login or logout URL.
	 */
	public static final String POST_SAML_SIGNED_AUTH = "/login/saml/postSAMLSignedAuth";
	public static final String POST_SAML_SIGNED_LOGOUT = "/logout/saml/postSAMLSignedLogout";

	/**
	 * doGet tests these with contains, so any URI holding the segment matches, including the
	 * longer signed-post paths. The login path is checked first.
	 */
	public static final String KENDIS_SAML_LOGIN_URL = "/login/saml";
	public static final String KENDIS_SAML_LOGOUT_URL = "/logout/saml";

	private static final Logger LOGGER = LoggerFactory.getLogger(AzureSamlRequestFilter.class);

	/**
	 * Builds a Configuration from the filled template text and produces the authentication and
	 * logout request objects that doGet encodes or signs.
	 */
	protected SAMLValidator validator;
	private CustomAuthenticationProvider customAuthenticationProvider;
	private UserRepository userRepository;
	private InvitationRepository invitationRepository;
	private GroupRepository groupRepository;

	private SAMLConfigRepository samlConfigRepository;
	/**
	 * Raw text of the bundled template configuration, read once in the constructor. Requests work
	 * on copies with their placeholders replaced, so the text itself never changes.
	 */
	private String file;
	private CompanyRepository companyRepository;

	/**
	 * When true, the host name is ignored and the first company returned by findAll is used for
	 * every request.
	 */
	private boolean isLocalDeployment = false;

	private UserService userService;
	private AppConfig.MongoConfig mongoConfig;

	/**
	 * Stores the series and token of each remember-me cookie that attemptAuthentication issues. It
	 * must be set before a sign-in reaches the cookie code, because it is dereferenced there
	 * without a check.
	 */
	PersistentTokenRepository tokenRepository;

	public void setTokenRepository(PersistentTokenRepository tokenRepository) {
		this.tokenRepository = tokenRepository;
	}

	public AzureSamlRequestFilter(String path,
			CustomAuthenticationProvider customAuthenticationProvider, SAMLConfigRepository samlConfigRepository,
			Environment env) {
		super(path);
		this.customAuthenticationProvider = customAuthenticationProvider;
		this.samlConfigRepository = samlConfigRepository;
		// The property must exist: its value is dereferenced directly, so a missing
		// isLocalDeployment setting throws during construction.
		this.isLocalDeployment = env.getProperty("isLocalDeployment").equals("true");
		try {
			// Read through Application's class, so the resource comes from the classpath root. A
			// failure to load it is only logged, leaving file, and possibly validator, null.
			InputStream stream = Application.class.getResourceAsStream("/valid-config.xml");
			try {
				this.file = convertStreamToString(stream);
			} finally {
				stream.close();
			}
			this.validator = new SAMLValidator();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

		}
	}

	/**
	 * Sets only the matcher. The template text and validator stay null, and isLocalDeployment
	 * stays false.
	 */
	protected AzureSamlRequestFilter(RequestMatcher requiresAuthenticationRequestMatcher) {
		super(requiresAuthenticationRequestMatcher);

	}

	@Override
	public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res, javax.servlet.FilterChain chain)
		throws IOException, ServletException {
		try {
			super.doFilter(req, res, chain);
		} finally {
			// Runs in finally, so the tenant set during authentication is cleared even when
			// authentication throws. Without it, a pooled thread would carry that tenant into the
			// next request.
			UserContextDTO.setInLocalThread(null);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.security.web.authentication.
	 * AbstractAuthenticationProcessingFilter#attemptAuthentication(javax.servlet.
	 * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */

	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException, IOException, ServletException {
		// Returning null tells the parent filter that the response has already been written or
		// redirected, and the chain is not continued.
		Company company = null;
		// An IP address or other host that is no domain name counts as a single label.
        List<String> parts = InternetDomainName.isValid(request.getServerName())
                ? InternetDomainName.from(request.getServerName()).parts() : java.util.Collections.<String>emptyList();
		String subdomain = null;
		Application app = null;
		Configuration configuration = null;
		LOGGER.debug("parts ---- " + parts);
		// Example: a host of tenant1.example.com gives the parts tenant1, example and com, so the
		// company is looked up by the URL prefix tenant1. A single-label host such as localhost
		// gives one part and falls back to the first company. An empty company collection makes
		// get(0) throw.
		if (!this.isLocalDeployment && parts.size() > 1) {
			subdomain = parts.get(0);
			LOGGER.debug("subdomain to fetch company ---- " + subdomain);
			company = companyRepository.findByUrlPrefix(subdomain);
		} else {
			company = companyRepository.findAll().get(0);
		}

		if (company == null) {
			PrintWriter writer = response.getWriter();
			response.setHeader("Content-Type", "text/html");
			writer.write("<html><body>" + "No SAML configuration found." + "</body></html>");
			return null;
		}
		// Signing in has no user context yet: the company's tenant scopes this request's queries.
		Map<Object, Object> tenantContext = new HashMap<>();
		tenantContext.put("apiKeyTenant", company.getTenant());
		UserContextDTO.setInLocalThread(tenantContext);
		// Strings are immutable, so each replaceAll below returns a new string and the shared
		// template stays intact for later requests.
		String replaceFile = file;

		SAMLConfig config = samlConfigRepository.findByTenant(company.getTenant());
		LOGGER.debug("inside get method ...... ");
		LOGGER.debug("config is  ...... " + config);

		if (config == null) {
			PrintWriter writer = response.getWriter();
			response.setHeader("Content-Type", "text/html");
			writer.write("<html><body>" + "No SAML configuration found." + "</body></html>");
			return null;
		}

		logger.debug("SAML Config :" + config);

		// replaceAll reads the placeholder as a regular expression and the config value as a
		// Matcher replacement, where the characters $ and backslash have special meaning.
		if (PropertyValidator.isValid(config)) {
			replaceFile = replaceFile.replaceAll("identity_provider_issuer", config.getIdentityProviderIssuer());
			replaceFile = replaceFile.replaceAll("xcertificate", config.getXcertificate());
			replaceFile = replaceFile.replaceAll("identity_provider_single_sign",
					config.getIdentityProviderSingleSign());
			// The sign-out URL is optional. When it is absent, its placeholder stays in the text
			// unchanged.
			if (config.getIdentityProviderSingleSignOut() != null)
				replaceFile = replaceFile.replaceAll("identity_provider_single_log_out",
						config.getIdentityProviderSingleSignOut());

			logger.debug("SAML Config after replace :" + replaceFile);

			try {

				logger.debug("Before getting configuration :" + replaceFile);
				// A SecurityPolicyException from building the configuration is shown to the
				// browser as an escaped HTML message.
				configuration = this.validator.getConfiguration(replaceFile);
			} catch (SecurityPolicyException e) {
				PrintWriter writer = response.getWriter();
				response.setHeader("Content-Type", "text/html");
				writer.write("<html><body>" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(e.getMessage()) + "</body></html>");
				return null;
			}
			// The SAMLConfig attached here is what doGet and the signing code later read for the
			// key store id, the file id, the alias and the password.
			app = configuration.getDefaultApplication();
			app.setConfig(config);

			if (configuration.getDefaultEntityID() == null)
				LOGGER.error("Default application has not been configured in configuration.");
			else if (app == null)
				LOGGER.error("Could not find default application in configuration: "
						+ configuration.getDefaultEntityID());

			if (request.getMethod().equals("POST")
					&& (request.getRequestURI().endsWith(POST_SAML_SIGNED_AUTH)
							|| request.getRequestURI().endsWith(POST_SAML_SIGNED_LOGOUT))) {

				// 307 keeps the POST method and body, so the signed request is re-posted to the IdP
				response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
				// The Location is chosen by suffix: the authentication URL for the signed login
				// form and the logout URL for the signed logout form.
				if (request.getRequestURI().endsWith(POST_SAML_SIGNED_AUTH))
					response.setHeader("Location", app.getAuthenticationURL());
				else if (request.getRequestURI().endsWith(POST_SAML_SIGNED_LOGOUT)) {
					response.setHeader("Location", app.getLogoutURL());
				}
			} else {

				// Any other POST is taken as the identity provider posting back its answer. doPost
				// returns null for a logout answer after redirecting to /login.
				if (request.getMethod().equals("POST")) {

					Map samlResponse = null;
					try {
						samlResponse = doPost(request, response, configuration);
					} catch (Exception ex) {
						LOGGER.error("Error in saml response :" + StringUtils.getTraceString(ex));
						PrintWriter writer = response.getWriter();
						response.setHeader("Content-Type", "text/html");
						writer.write("<html><body>" + "Invalid SAML configuration."
								+ org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</body></html>");
						return null;
					}

					LOGGER.debug("saml response ------- :" + samlResponse);
					LOGGER.debug("saml response :" + samlResponse);
					if (samlResponse == null) {
						PrintWriter writer = response.getWriter();
						response.setHeader("Content-Type", "text/html");
						writer.write("<html><body>" + "Invalid SAML configuration." + "</body></html>");
						return null;
					}

					String firstName = null, lastName = null, email = null;

					// Each value is tried in this order: the standard claim URI first, then the
					// plain attribute name. Email has no default, so a missing email leads to the
					// attribute-instructions page. The two name fields fall back to a fixed
					// placeholder string.
					if (PropertyValidator
							.isValid(samlResponse.get("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress"))) {
						email = String
								.valueOf(samlResponse.get("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress"));
					} else if (PropertyValidator.isValid(samlResponse.get("login"))) {
						email = String.valueOf(samlResponse.get("login"));
					}
					if (PropertyValidator
							.isValid(samlResponse.get("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"))) {
						firstName = String
								.valueOf(samlResponse.get("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"));
					} else if (PropertyValidator.isValid(samlResponse.get("firstName"))) {
						firstName = String.valueOf(samlResponse.get("firstName"));
					} else {
						firstName = "unknow";
					}
					if (PropertyValidator
							.isValid(samlResponse.get("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"))) {
						lastName = String
								.valueOf(samlResponse.get("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"));
					} else if (PropertyValidator.isValid(samlResponse.get("lastName"))) {
						lastName = String.valueOf(samlResponse.get("lastName"));
					} else {
						lastName = "unknow";
					}
					// added groups for ldapuser..
					LdapUser ldapUser = new LdapUser();
					// doPost unwraps single-valued attributes, so a group value is either a List
					// or one object that is wrapped into a list here. Example: an assertion with
					// only group A yields the value A, and the user gets the groups list [A]. The
					// config's default group title is used only when neither group attribute is
					// present.
					if (PropertyValidator.isValid(samlResponse.get("groups"))) {
						if (samlResponse.get("groups") instanceof java.util.List) {
							ldapUser.setGroups((List) samlResponse.get("groups"));
						} else if (samlResponse.get("groups") instanceof java.lang.Object) {
							List tempList = new ArrayList<>();
							tempList.add(samlResponse.get("groups"));
							ldapUser.setGroups(tempList);
						}
					} else if (PropertyValidator
							.isValid(samlResponse.get("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups"))) {
						if (samlResponse
								.get("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups") instanceof java.util.List) {
							ldapUser.setGroups((List) samlResponse
									.get("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups"));
						} else if (samlResponse
								.get("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups") instanceof java.lang.Object) {
							List tempList = new ArrayList<>();
							tempList.add(samlResponse
									.get("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups"));
							ldapUser.setGroups(tempList);
						}

					} else if (PropertyValidator.isValid(config.getGroup())) {
						List gpList = new ArrayList<>();
						gpList.add(config.getGroup().getTitle());
						ldapUser.setGroups(gpList);
					}

					ldapUser.setProvider("okta");
					String samlUserId = null;
					if (samlResponse.get("saml_user_id") != null) {
						samlUserId = samlResponse.get("saml_user_id").toString();
					}
					if (email != null) {
						User dbUserOld = userRepository.findByUserNameIgnoreCase(email);
						Set<String> groups = new HashSet<>();
						groups.addAll(ldapUser.getGroups());
						if (PropertyValidator.isValid(groups))
							LOGGER.debug("loggedin user gorups -- >" + Arrays.toString(groups.toArray()));
						// The query matches groups by title or by external reference within the
						// tenant. externalReferencesMatched keeps only the references that occur
						// in the incoming set. Example: incoming {Eng, g-123}, a group titled Eng
						// with reference x, and a group with reference g-123 give [g-123].
						List<Group> groupList = groupRepository.findByTitleInOrExternalReferenceInAndTenant(new ArrayList<>(groups), new ArrayList<>(groups), company.getTenant());
						List<String> externalReferencesMatched = groupList.stream().map(Group::getExternalReference)
								.filter(groups::contains).collect(Collectors.toList());
						if (dbUserOld == null) {
							User dbUser = new User();
							UserCompany uc = new UserCompany();
							uc.setCompany(company);
							dbUser.setUserCompanies(new ArrayList<UserCompany>());
							dbUser.getUserCompanies().add(uc);

							dbUser.setExternalReferenceGroups(externalReferencesMatched);
							List<Group> matchedGroupsFiltered = new ArrayList<>();
							if (PropertyValidator.isValid(groupList)) {
								for (Group gp : groupList) {
									// Archived groups and groups of another tenant are skipped.
									// Any matched group meant for guests marks both the user and
									// its only company membership as guest.
									if (!gp.isArchive() && gp.getTenant().equals(company.getTenant())) {
										matchedGroupsFiltered.add(gp);
										if (gp.isForGuestUsers()) {
											LOGGER.debug("setting user as guest");
											dbUser.setIsGuest(true);
											dbUser.getUserCompanies().get(0).setIsGuest(true);
										}
									}
								}
							}
							// Adding as Inactive User as groups not matched but config set to add as
							// inactive user
							// when not match found add user as inactive
							LOGGER.debug("check for group match ---- > :" + PropertyValidator.isValid(matchedGroupsFiltered)
									+ " config status ---- > :" + config.isAddAsInActiveUser());
							// The membership is made inactive only when no group survived the
							// filter and the tenant's config asks for inactive users.
							if (!PropertyValidator.isValid(matchedGroupsFiltered) && config.isAddAsInActiveUser()) {
								dbUser.getUserCompanies().get(0).setIsActive(false);
							}
							// check user limit before adding
							Map<String, Long> packageDetailsCount = userService.getPackageLimitCount(company);
							Long usersCount = packageDetailsCount.getOrDefault("userCount", 0L);

							Long pkgUsersCount = packageDetailsCount.get("pkgUserCount");
							Long guestUserCount = packageDetailsCount.getOrDefault("guestUserCount", 0L);
							Long pkgGuestUsersCount = packageDetailsCount.get("pkgGuestUserCount");
							LOGGER.debug("package guest users:" + pkgGuestUsersCount + " active guest users:"
									+ guestUserCount);
							LOGGER.debug("active users count + pending invitation count is ---- > " + usersCount
									+ " | package users count ---- > " + pkgUsersCount);
							boolean isLimitExceeded = true;
							// Example: pkgUserCount 10 with userCount 10 gives 10 - 10 = 0, which
							// is not above 0, so the limit counts as exceeded. pkgUserCount -1 is
							// never exceeded. When dbUser.getIsActive() is false, no limit is
							// checked.
							if (!dbUser.getIsActive()) {
								isLimitExceeded = false;
							} else if (dbUser.getIsGuest()) {
								if (pkgGuestUsersCount == null || (pkgGuestUsersCount - guestUserCount) > 0) {
									isLimitExceeded = false;
								}
							} else if (!dbUser.getIsGuest()) {
								if ((pkgUsersCount - usersCount) > 0 || pkgUsersCount == -1) {
									isLimitExceeded = false;
								}
							}

							// The limits page receives the encrypted text limit:email:isGuest, for
							// example 10:<email>:false. If encryption throws, param stays null and
							// the redirect carries that value.
							if (isLimitExceeded) {
								String param = null;
								try {
									Long limitCount = dbUser.getIsGuest() ? pkgGuestUsersCount : pkgUsersCount;
									param = EncDecUtility
											.encrypt(limitCount + ":" + email + ":" + dbUser.getIsGuest());
								} catch (Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								response.sendRedirect("/userslimit?t=" + param);
								return null;
							}
							// The user name is stored in lower case and looked up
							// case-insensitively. The random password is never shown; sign-in goes
							// through SAML.
							dbUser.setTenant(company.getTenant());
							dbUser.setUserName(email.toLowerCase());
							dbUser.setFullName(
									org.apache.commons.lang3.StringUtils.defaultString(firstName) + " " + org.apache.commons.lang3.StringUtils.defaultString(lastName));
							dbUser.setFirstName(firstName);
							dbUser.setLastName(lastName);
							dbUser.setPassword(UUID.randomUUID().toString());
							dbUser.setLdap(false);
							dbUser.setOkta(true);
							dbUser.setEmail(email);
							dbUser.setSamlUserId(samlUserId);
							dbUser = userRepository.save(dbUser);
						} else {
							// For an existing user, only the SAML user id and the matched external
							// references are refreshed. Names, guest flag, active state and
							// company memberships stay as stored.
							dbUserOld.setSamlUserId(samlUserId);
							dbUserOld.setExternalReferenceGroups(externalReferencesMatched);
							userRepository.save(dbUserOld);
						}
						// Loaded after the save above, so the context reflects the user as now
						// stored.
						SecureUser secureUser = customAuthenticationProvider.getUserContext(email);

						if (config.getCallBack() != null) {
							try {
								URI uri = new URI(config.getCallBack());
								String origin = null;
								String port = uri.getPort() == -1 ? "" : "" + uri.getPort();
								if (PropertyValidator.isValid(port)) {
									origin = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
								} else
									origin = uri.getScheme() + "://" + uri.getHost();
								ldapUser.setOrigin(origin);
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
						secureUser.getUserContextDTO().getContextMap().put("ldapUser", ldapUser);
						// The token carries no password. It goes back to the parent filter, which
						// passes it to its success handling without calling an authentication
						// manager.
						UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(
								secureUser, "", secureUser.getAuthorities());

						// A fresh series and token value for each sign-in. They are persisted with
						// the email and encoded together into the cookie.
						String series = UUID.randomUUID().toString();
						String tokenValue = UUID.randomUUID().toString();
						Date currentDate = new Date();

						@SuppressWarnings("unchecked")
						List<Company> companies = (List<Company>)secureUser.getUserContextDTO().getContextMap().get("companies");

						if (companies != null && !companies.isEmpty()) {
							Company userCompany = companies.get(0);
							if (userCompany != null) {
								LOGGER.debug("Found user company:{}", userCompany.getUrlPrefix());
								// && binds tighter than ||, so the cookie is issued when there is
								// no policy, or when the policy has neither a session max age nor
								// an inactivity timeout.
								if (userCompany.getSecurityPolicy() == null || userCompany.getSecurityPolicy().getSessionMaxAge() == null &&
										userCompany.getSecurityPolicy().getSessionInactivityTimeout() == null) {
									LOGGER.debug("Going to set remember-me cookie as no security policy or session timeout is set for company");
									PersistentRememberMeToken token = new PersistentRememberMeToken(email, series, tokenValue, currentDate);
									tokenRepository.createNewToken(token);

									String encodedCookie = encodeCookie(new String[] { series, tokenValue });
									// 7 * 24 * 60 * 60 = 604800 seconds, which is one week.
									int maxAge = 7 * 24 * 60 * 60;

									// setHeader replaces any Set-Cookie header already on the
									// response rather than adding a second one.
									response.setHeader("Set-Cookie", "remember-me=" + encodedCookie + "; Path=/; Max-Age=" + maxAge + "; Secure; HttpOnly; SameSite=None");
								} else {
									// The max age is read from the company resolved from the host,
									// not from the user's first company. Minutes become seconds,
									// for example 30 minutes gives 1800.
									if (company.getSecurityPolicy() != null) {
										LOGGER.debug("Going to set max age as security policy is set for company");
										if (company.getSecurityPolicy().getSessionMaxAge() != null) {
											int maxAge = company.getSecurityPolicy().getSessionMaxAge();
											request.setAttribute("REQ_SESSION_COOKIE_MAX_AGE_SECS", maxAge* 60);
										}
									}
								}
							} else {
								LOGGER.debug("No company found for user in map");
								PersistentRememberMeToken token = new PersistentRememberMeToken(email, series, tokenValue, currentDate);
								tokenRepository.createNewToken(token);

								String encodedCookie = encodeCookie(new String[] { series, tokenValue });
								int maxAge = 7 * 24 * 60 * 60;

								response.setHeader("Set-Cookie", "remember-me=" + encodedCookie + "; Path=/; Max-Age=" + maxAge + "; Secure; HttpOnly; SameSite=None");
							}
						} else {
							// A missing or empty companies entry also gets the one-week
							// remember-me cookie.
							LOGGER.debug("No company found in map");
							PersistentRememberMeToken token = new PersistentRememberMeToken(email, series, tokenValue, currentDate);
							tokenRepository.createNewToken(token);

							String encodedCookie = encodeCookie(new String[] { series, tokenValue });
							int maxAge = 7 * 24 * 60 * 60;

							response.setHeader("Set-Cookie", "remember-me=" + encodedCookie + "; Path=/; Max-Age=" + maxAge + "; Secure; HttpOnly; SameSite=None");
						}

						return usernamePasswordAuthenticationToken;
					} else {
						// Authentication succeeded, but neither email attribute was present. The
						// page lists the attribute names this code looks for, and no user is
						// created.
						PrintWriter writer = response.getWriter();
						response.setHeader("Content-Type", "text/html");

						writer.write("<html><body>" + "<b>SAML authenticated successfully</b>" + "<br/><br/><br/>"
								+ "Please add following attributes while you are registering SAML APP.<br/>"
								+ "'login' (User Login or Email Id).<br/>'firstName' (User First Name).<br/>'lastName' (User Last Name)."
								+ "</body></html>");
						return null;
					}
				} else if (request.getMethod().equals("GET")) {
					// GET only builds and sends the outgoing request; other methods fall through.
					// Both paths return null because no sign-in has completed yet.
					this.doGet(request, response, app, config.getAuthnContextClassRef());

				}
				return null;

			}

		}
		// Reached when the SAMLConfig does not pass PropertyValidator; nothing is written to the
		// response.
		return null;
	}

	/**
	 * Without a signing key store id, the request is deflated and Base64-encoded into the provider
	 * URL's query, and the browser is redirected there. With one, the request is signed and placed
	 * in a self-submitting form aimed at this filter's own signed-post path, which answers with a
	 * 307. Any exception is logged and turns into a 500 status.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Application app,
			String authnContextClassRef) throws ServletException, IOException {
		try {

			if (!PropertyValidator.isValid(app.getConfig().getSignKeyStoreId())) {
				String url = null;
				if (request.getRequestURI().contains(KENDIS_SAML_LOGIN_URL)) {
					SAMLRequest samlRequest = validator.getSAMLRequest(app, false, authnContextClassRef);
					String encodedSaml = encode(samlRequest.toString());
					url = app.getAuthenticationURL();
					// Chooses the separator: a provider URL that already has a query string gets
					// &SAMLRequest= appended, otherwise ?SAMLRequest=.
					if (PropertyValidator.isValid(new URL(url).getQuery()))
						url += "&SAMLRequest=" + URLEncoder.encode(encodedSaml, "UTF-8");
					else
						url += "?SAMLRequest=" + URLEncoder.encode(encodedSaml, "UTF-8");

				} else if (request.getRequestURI().contains(KENDIS_SAML_LOGOUT_URL)) {

					// The samlId request parameter is passed into the logout request. It is the
					// value stored as samlUserId at sign-in.
					String samlUserId = request.getParameter("samlId");
					SAMLLogoutRequest samlLogoutRequest = validator.getSAMLLogoutRequest(
							app, false, authnContextClassRef, samlUserId);
					String encodedSamlLogoutRequest = encode(samlLogoutRequest.toString());
					url = app.getLogoutURL();
					if (PropertyValidator.isValid(new URL(url).getQuery()))
						url += "&SAMLRequest=" + URLEncoder.encode(encodedSamlLogoutRequest, "UTF-8");
					else
						url += "?SAMLRequest=" + URLEncoder.encode(encodedSamlLogoutRequest, "UTF-8");
				}
				LOGGER.debug("Redirecting to :" + url);
				response.sendRedirect(url);
			} else {
				String formAction = "";
				String encodedSamlRequest = null;
				if (request.getRequestURI().contains(KENDIS_SAML_LOGIN_URL)) {
					SAMLRequest samlRequest = validator.getSAMLRequest(app, false, authnContextClassRef);
					// The signed request is the full XML in plain Base64 with no deflate step, as
					// this form posts it rather than putting it in a URL.
					encodedSamlRequest = signSamlRequest(samlRequest.getAuthnRequest(), app);
					formAction = POST_SAML_SIGNED_AUTH;
				} else if (request.getRequestURI().contains(KENDIS_SAML_LOGOUT_URL)) {

					String samlUserId = request.getParameter("samlId");
					SAMLLogoutRequest samlLogoutRequest = validator.getSAMLLogoutRequest(app, false,
							authnContextClassRef, samlUserId);
					encodedSamlRequest = signSamlRequest(samlLogoutRequest.getLogoutRequest(), app);
					formAction = POST_SAML_SIGNED_LOGOUT;
				}

				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				out.println("<html>");
				out.println("<head>");
				out.println("<title>Redirecting to idp ..</title>");
				out.println("</head>");
				out.println("<body bgcolor=\"white\">");
				// Base64 output has no quote characters, so the encoded request fits inside the
				// double-quoted value attribute without escaping.
				out.println("<form id='frm_samlpost' method='post' action=\"" + formAction + "\">");
				out.println("<input type='hidden' name='SAMLRequest' value=\"" + encodedSamlRequest + "\">");
				out.println("</form>");
				out.println("<script>");
				out.println(
						"document.addEventListener('DOMContentLoaded', function(event) {document.getElementById('frm_samlpost').submit();})");
				out.println("</script>");
				out.println("</body>");
				out.println("</html>");
			}
		} catch (Exception e) {

			LOGGER.error(StringUtils.getTraceString(e));
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Builds the query value for the redirect flow. nowrap=true produces raw DEFLATE data with no
	 * zlib header or checksum.
	 */
	private String encode(String samlRequest) throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

		DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(os, deflater);

		deflaterOutputStream.write(samlRequest.getBytes("UTF-8"));
		// Closing the deflater stream finishes compression and flushes the last block. toByteArray
		// before this would miss the tail of the data.
		deflaterOutputStream.close();
		os.close();

		// Base64 encode the result
		return new org.apache.commons.codec.binary.Base64().encodeBase64String(os.toByteArray());
	}

	public static void main(String[] args) {
		Set<String> groups = new HashSet<>();
		groups.add("a");
		groups.add("b");
		LOGGER.debug("User Groups :" + Arrays.toString(groups.toArray()));

	}

	/**
	 * The posted value is plain Base64 of the XML. Parsing first tells a logout answer, which
	 * redirects to /login and returns null, from an authentication Response. Anything else throws.
	 */
	protected Map doPost(HttpServletRequest request, HttpServletResponse response, Configuration configuration) throws Exception {
		String assertion = request.getParameter(SAML_RESPONSE);
		if (assertion == null)
			throw new Exception("SAMLResponse parameter missing");

		assertion = new String(Base64.decodeBase64(assertion.getBytes("UTF-8")), Charset.forName("UTF-8"));

		LOGGER.debug("configuration is :" + configuration);
		LOGGER.debug("assertion is :" + assertion);
		if (configuration == null) {
			response.sendRedirect("/login/saml");
		}

		XMLObject parsedResponse = parseSAML(assertion);

		if (LogoutResponse.class.isInstance(parsedResponse)) {
			response.sendRedirect("/login");
			return null;
		}

		if (Response.class.isInstance(parsedResponse)) {

			// SAMLResponse is built from the decoded XML and the configuration, and it supplies
			// the attribute map and the user id read below.
			SAMLResponse sAMLResponse = new SAMLResponse(assertion, configuration);

			Map attibs = sAMLResponse.getAttributes();
			Map userAttibs = new HashMap();
			// Single-valued attributes become plain values and multi-valued ones stay lists.
			// Example: groups [A, B] stays a list, and login [x] becomes x. An attribute with an
			// empty list would throw at get(0).
			for (Object key : attibs.keySet()) {
				List attribList = (List) attibs.get(key);

				if (attribList.size() > 1) {
					userAttibs.put(key, attribList);
				} else {
					userAttibs.put(key, attribList.get(0));

				}
			}

			// Added after the attributes, so it overwrites any attribute that has the same name.
			userAttibs.put("saml_user_id", sAMLResponse.getUserID());
			return userAttibs;
		}

		throw new Exception("SAMLResponse not parseable");

	}

	/**
	 * Loads a key store of the platform's default type and opens the entry under the configured
	 * alias, using the configured password for both steps. The credential holds only the private
	 * key. Any failure is printed and null is returned, which signSamlRequest passes straight to
	 * the signature.
	 */
	private static org.opensaml.xml.security.credential.Credential getCredential(Application app,
			InputStream privateKeyStrem) {
		try {
			char[] pass = app.getConfig().getSingKeyPass().toCharArray();

			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(privateKeyStrem, pass);
			KeyStore.PrivateKeyEntry pkEntry = null;

			pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(app.getConfig().getSignKeyAlias(),
					new KeyStore.PasswordProtection(pass));

			PrivateKey pk = pkEntry.getPrivateKey();
			BasicX509Credential basicCredential = new BasicX509Credential();
			basicCredential.setPrivateKey(pk);

			return basicCredential;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * The key store is streamed from Mongo by the config's file id. Order matters: the signature
	 * is attached, the request is marshalled so a DOM exists, and then signObject computes the
	 * signature over that DOM. The second marshall returns the element that is serialised and
	 * Base64-encoded.
	 */
	private String signSamlRequest(RequestAbstractType request, Application app)
			throws org.opensaml.xml.security.SecurityException, SignatureException, MarshallingException,
			UnsupportedEncodingException, FileNotFoundException {
		InputStream inputStream = MongoSyncUtils.retrieveStreamDataById(app.getConfig().getKeyStoreFileId(),mongoConfig);

		SignatureBuilder signFactory = new SignatureBuilder();
		Signature signature = signFactory.buildObject(Signature.DEFAULT_ELEMENT_NAME);
		signature.setCanonicalizationAlgorithm(C14NEXC);
		signature.setSignatureAlgorithm(RSA_SHA256);
		
		org.opensaml.xml.security.credential.Credential creds= getCredential(app, inputStream);
		signature.setSigningCredential(creds);
    	org.opensaml.xml.security.SecurityConfiguration secConfig  =
    	        org.opensaml.xml.Configuration.getGlobalSecurityConfiguration();
    	// Fills in the remaining signature parameters from the credential and OpenSAML's global
    	// security configuration.
    	org.opensaml.xml.security.SecurityHelper.prepareSignatureParams(signature, creds, secConfig, null);
		request.setSignature(signature);


		org.opensaml.xml.Configuration.getMarshallerFactory().getMarshaller(request).marshall(request);
		Signer.signObject(signature);

		Marshaller marshaller = org.opensaml.Configuration.getMarshallerFactory().getMarshaller(request);
		Element dom = marshaller.marshall(request);
		StringWriter stringWriter = new StringWriter();
		XMLHelper.writeNode(dom, stringWriter);
		String encodedPostSaml = java.util.Base64.getEncoder().encodeToString(stringWriter.toString().getBytes("UTF-8"));
		return encodedPostSaml;

	}

	/**
	 * The \A delimiter matches only at the start of input, so the whole stream comes back as one
	 * token. An empty stream gives the empty string.
	 */
	private static String convertStreamToString(java.io.InputStream is) {
		@SuppressWarnings("resource")
		Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * A new parser pool is built on every call. Any parse or unmarshalling error is logged at
	 * debug level and rethrown as a SecurityPolicyException with a fixed message.
	 */
	private XMLObject parseSAML(String response) throws SecurityPolicyException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes("UTF-8"));
			BasicParserPool parserPool = new BasicParserPool();
			// reject DOCTYPE declarations so the untrusted response cannot pull in external entities
			Map<String, Boolean> features = new HashMap<>();
			features.put("http://apache.org/xml/features/disallow-doctype-decl", true);
			parserPool.setBuilderFeatures(features);
			Element root = parserPool.parse(bais).getDocumentElement();
			return org.opensaml.Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
		} catch (Exception e) {
			LOGGER.debug(e.getMessage(), e);
			throw new SecurityPolicyException("Problem parsing the response.");
		}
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

	/**
	 * @return the companyRepository
	 */
	public CompanyRepository getCompanyRepository() {
		return companyRepository;
	}

	/**
	 * @param companyRepository the companyRepository to set
	 */
	public void setCompanyRepository(CompanyRepository companyRepository) {
		this.companyRepository = companyRepository;
	}

	/**
	 * Reads a fixed local path line by line with the platform charset, dropping line breaks. It
	 * returns null on any error.
	 */
	private String getFile() {
		try {

			String fileName = "D:\\downloads\\miniweb\\htdocs\\response.xml";

			File file = new File(fileName);

			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			StringBuffer sb = new StringBuffer();

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);

			}
			br.close();
			return sb.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;

	}

	/**
	 * @return the groupRepository
	 */
	public GroupRepository getGroupRepository() {
		return groupRepository;
	}

	/**
	 * @param groupRepository the groupRepository to set
	 */
	public void setGroupRepository(GroupRepository groupRepository) {
		this.groupRepository = groupRepository;
	}

	/**
	 * @return the invitationRepository
	 */
	public InvitationRepository getInvitationRepository() {
		return invitationRepository;
	}

	/**
	 * @param invitationRepository the invitationRepository to set
	 */
	public void setInvitationRepository(InvitationRepository invitationRepository) {
		this.invitationRepository = invitationRepository;
	}

	/**
	 * @return the userService
	 */
	public UserService getUserService() {
		return userService;
	}

	/**
	 * @param userService the userService to set
	 */
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * @return the mongoConfig
	 */
	public AppConfig.MongoConfig getMongoConfig() {
		return mongoConfig;
	}

	/**
	 * @param mongoConfig the mongoConfig to set
	 * */
	public void setMongoConfig(AppConfig.MongoConfig mongoConfig) {
		this.mongoConfig = mongoConfig;
	}

	/**
	 * Joins the tokens with colons and Base64-encodes the result using the platform default
	 * charset. Example: a series s and token t become the Base64 of s:t.
	 */
	private String encodeCookie(String[] tokens) {
		String cookieValue = String.join(":", tokens);
		return java.util.Base64.getEncoder().encodeToString(cookieValue.getBytes());
	}

}
