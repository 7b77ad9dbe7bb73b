/*
 * Runs after a successful login: applies the tenant's session timeouts to the servlet session and
 * writes a session cookie whose Max-Age is the tenant's absolute session age, then clears the Okta
 * flag on credential logins. It then settles a redirect origin and picks the next response. A
 * login with an error gets an Unauthorized page. With no user context yet, it redirects to the
 * welcome page with encrypted sign-up info. Otherwise it stamps the user's last login for the
 * current company and sends the user to the MFA, MFA activation or home page, depending on billing
 * and security policy. The SecureUser from UserContextUtil is read throughout and updated in
 * place.
 */
package com.bradevan.safe.init;

import com.google.gson.Gson;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.SecurityPolicy;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
class CustomAuthenticationSuccessHandler implements AuthenticationSuccessHandler {	

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private Environment env;

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomAuthenticationSuccessHandler.class);

	@Autowired
	private CompanyRepository companyRepository;


	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Request attribute holding the session cookie Max-Age in seconds,
	 * so the cookie Max-Age matches the login session timeout.
	 */
	public static final String REQ_SESSION_COOKIE_MAX_AGE_SECS = "REQ_SESSION_COOKIE_MAX_AGE_SECS";

	/** Default idle timeout in minutes */
	private static final int DEFAULT_IDLE_MIN = 120;
	/** Default absolute max session age in minutes (48 hours) */
	private static final int DEFAULT_MAXAGE_MIN = 2880;

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException {

		// ── Apply per-tenant session timeouts ────────────────────────────
		HttpSession session = request.getSession(false);
		// With no existing session, getSession(false) returns null and the timeout and cookie
		// steps are skipped; no session is created here.
		if (session != null) {
			Company company = resolveCompany();
			if (company != null) {
				LOGGER.debug("Company is:" + company.getUrlPrefix());
			}
			// With no company or no policy, each timeout falls back to its default below.
			SecurityPolicy sp = company != null ? company.getSecurityPolicy() : null;

			// Idle timeout → servlet session
			int idleMin = (sp != null && sp.getSessionInactivityTimeout() != null)
					? sp.getSessionInactivityTimeout() : DEFAULT_IDLE_MIN;
			LOGGER.debug("Idle time is:"+idleMin+" minutes");

			// Absolute max age → cookie Max-Age
			int maxAgeMin = (sp != null && sp.getSessionMaxAge() != null)
					? sp.getSessionMaxAge() : DEFAULT_MAXAGE_MIN;
			LOGGER.debug("MaxAge is:"+maxAgeMin+" minutes");

			// Math.max(1, ...) keeps a zero or negative policy value from reaching the servlet
			// container, where zero or less means the session never times out. A policy of 30
			// minutes gives 1800 seconds, and 0 becomes 60 seconds.
			session.setMaxInactiveInterval(Math.max(1, idleMin) * 60);

			// Same clamp for the cookie: the default 2880 minutes gives 172800 seconds.
			int cookieMaxAgeSecs = Math.max(1, maxAgeMin) * 60;

			// Expose the cookie Max-Age to later processing of this request
			request.setAttribute(REQ_SESSION_COOKIE_MAX_AGE_SECS, cookieMaxAgeSecs);

			// Build and send the session Set-Cookie directly so the browser
			// picks it up in this response (before the redirect)
			String jsid = session.getId();
			// Only when app.env is exactly prod does the cookie get Secure and a Domain taken from
			// server.domain; elsewhere it is host-only and also sent over plain HTTP.
			boolean prod = "prod".equals(env.getProperty("app.env"));
			String domain = prod ? env.getProperty("server.domain") : null;

			StringBuilder sb = new StringBuilder();
			// In prod this yields a header such as JSESSIONID=<id>; Path=/; Max-Age=172800;
			// HttpOnly; Secure; Domain=<server.domain>.
			sb.append("JSESSIONID=").append(jsid)
			  .append("; Path=/")
			  .append("; Max-Age=").append(cookieMaxAgeSecs)
			  .append("; HttpOnly");
			if (prod) sb.append("; Secure");
			if (domain != null && !domain.isEmpty()) {
				sb.append("; Domain=").append(domain);
			}
			// addHeader so it appends after any existing Set-Cookie
			response.addHeader("Set-Cookie", sb.toString());
		}

		SecureUser secureUser = UserContextUtil.getUserContext();

		// Clear the Okta flag when the user logs in with credentials (not via SAML/Okta).
		String requestUri = request.getRequestURI();
		// A login counts as credential-based when the URI contains neither /saml nor /okta; a null
		// URI does not count.
		boolean isCredentialLogin = requestUri != null
				&& !requestUri.contains("/saml") && !requestUri.contains("/okta");

		if (isCredentialLogin && secureUser.getLoggedInUser() != null
				&& secureUser.getLoggedInUser().isOkta()) {
			// The stored user is reloaded so the flag is checked and cleared on the persisted
			// record. It is then mirrored onto the in-memory logged-in user so both agree.
			User freshUser = userRepository.findOne(secureUser.getLoggedInUser().getId());
			if (freshUser != null && freshUser.isOkta()) {
				freshUser.setOkta(false);
				userRepository.save(freshUser);
				secureUser.getLoggedInUser().setOkta(false);
				// Remove cached ldapUser from the context
				if (secureUser.getUserContextDTO() != null && secureUser.getUserContextDTO().getContextMap() != null) {
					// The cached ldapUser entry is removed from the context map together with the
					// flag.
					secureUser.getUserContextDTO().getContextMap().remove("ldapUser");
				}
			}
		}

		String origin = SystemUtil.getOrigin(request);
		// An origin that PropertyValidator rejects is replaced by an empty string, so the
		// redirects below become relative paths such as /welcome.
		if (!PropertyValidator.isValid(origin)) {
			origin = "";
		}
		
		if(PropertyValidator.isValid(origin) && !hostMatches(origin, request.getServerName())) {
			if(secureUser.getldapUser() !=null && secureUser.getldapUser().getOrigin()!=null) {
				origin = secureUser.getldapUser().getOrigin();
			}else {
				origin = "https://"+request.getServerName();
			}
		}
		
		// Check if there was an authentication error
		if (secureUser.isLoginWithError()) {
			// A login flagged with an error stops here with a 401 and a small HTML page linking to
			// /signout; no redirect is sent.
			response.setStatus(HttpStatus.UNAUTHORIZED.value());
			response.setContentType("text/html");

			PrintWriter out = response.getWriter();
			out.println("<html>");
			out.println("<head><title>Unauthorized</title></head>");
			out.println("<body>");
			out.println("<h1>Unauthorized</h1>");
			out.println("<p>Users or guest users limit exceeded, please contact admin.</p>");
			out.println("<a href=\"/signout\">Logout</a>");
			out.println("</body>");
			out.println("</html>");
			return;
		}

		if (secureUser.getUserContextDTO() == null) {
			// No user context means the user has no account yet. The OAuth info map is serialized
			// to JSON, encrypted and passed to /welcome as signupinfo. If that throws, the error
			// is logged and the parameter becomes the text null.
			String oauthInfo = null;
			try {
				oauthInfo = EncDecUtility.encryptSimple(new Gson().toJson(UserContextUtil.getUserContext().getOauthInfoMap()));
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			response.sendRedirect(origin + "/welcome?signupinfo=" + oauthInfo);
		} else {	
			
			// Set auth_method cookie for TFS users
			if ("true".equals(secureUser.getUserContextDTO().getContextMap().get("tfs"))) {
				// When the context map's tfs entry is the string true, an auth_method=tfs cookie
				// is added; with no Max-Age it lasts for the browser session.
				Cookie cookie = new Cookie("auth_method", "tfs");
				cookie.setPath("/");
				response.addCookie(cookie);
			}



			// The company is loaded before the last-login stamp and drives the billing and MFA
			// decisions below.
			Company updatedCompany = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
			boolean isPremiumBilling = false;
			try {
				String loginCompanyId = UserContextUtil.getUserContext().getCurrentCompanyId();
				String loginUserId = secureUser.getLoggedInUser() != null
						? secureUser.getLoggedInUser().getId() : null;
				if (loginUserId != null && loginCompanyId != null) {
					// The positional $ in the update targets the first userCompanies element
					// matched by the company.$id criterion, so only that company's lastLogin is
					// set. The company id must be a valid ObjectId hex string, or the constructor
					// throws into the catch below.
					Query lastLoginQuery = new Query(
							Criteria.where("_id").is(loginUserId)
									.and("userCompanies.company.$id").is(new ObjectId(loginCompanyId)));
					org.springframework.data.mongodb.core.query.Update lastLoginUpdate =
							new org.springframework.data.mongodb.core.query.Update()
									.set("userCompanies.$.lastLogin", new java.util.Date());
					mongoTemplate.updateFirst(lastLoginQuery, lastLoginUpdate, User.class);
				}
			} catch (Exception e) {
				// A failed stamp is only logged; the login continues.
				LOGGER.error("F2 lastLogin update failed", e);
			}
		
			
			// check whether MFA billing
			if(!PropertyValidator.isValid(updatedCompany.getPaymentPackageConfig())) {
				isPremiumBilling = true;
			}else if(!PropertyValidator.isValid(updatedCompany.getPaymentPackageConfig().getMFA())){
				isPremiumBilling = updatedCompany.getIsPremium();
			}else {
				isPremiumBilling = updatedCompany.getPaymentPackageConfig().getMFA();
			}
			
			if(isPremiumBilling) {
				// check, if MFA required
				User user = userRepository.findByUserNameIgnoreCase(secureUser.getUsername());
				SecurityPolicy securityPolicy = updatedCompany.getSecurityPolicy();
				
				// True only when the policy exists and its force flag is both valid and true.
				boolean isForceMfaForAllCompanyUsers = (PropertyValidator.isValid(securityPolicy) && PropertyValidator.isValid(securityPolicy.isForceMfaForAllUsers()) && securityPolicy.isForceMfaForAllUsers()) ? true : false;
				// A valid ldapUser in the context skips MFA entirely.
				boolean skipMfa = PropertyValidator.isValid(UserContextUtil.getUserContext().getldapUser());
				// A user with a stored MFA secret is sent to /mfa to enter a code. The require
				// flag is set on both the session user and the stored record.
				if(!skipMfa && user.getMfaCodeSec()!=null) {
					//redirect to mfa authentication screen for pre-registered
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(true);
					user.setRequireMFACode(true);
					userRepository.save(user);
					response.sendRedirect(origin + "/mfa");
				}
				else if(!skipMfa && (isForceMfaForAllCompanyUsers || (PropertyValidator.isValid(user.getforcedMFA())&& user.getforcedMFA()))) {
					//redirect to mfa authentication screen for registration
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(true);
					// A user without a secret who is forced by company policy or by their own
					// forcedMFA flag is sent to /mfaactivation to register.
					user.setRequireMFACode(true);
					userRepository.save(user);
					response.sendRedirect(origin + "/mfaactivation");
				} else {
					// no MFA required
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(false);
					// The in-memory flag is cleared, but the stored user is not saved on this
					// path.
					response.sendRedirect(origin + "/");
				}
			}
			else {
				// non-MFA billing
				UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(false);
				response.sendRedirect(origin + "/");
			}
		}
	}

	/**
	 * True when the host part of the origin equals the server name, ignoring case.
	 */
	private static boolean hostMatches(String origin, String serverName) {
		try {
			String host = new java.net.URI(origin).getHost();
			return host != null && host.equalsIgnoreCase(serverName);
		} catch (java.net.URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Resolve the single active company for this session.
	 * Prefers the single-company entry from contextMap. Falls back to currentCompanyId.
	 */
	private Company resolveCompany() {
		SecureUser su = UserContextUtil.getUserContext();
		// Returns null when there is no user context, so the caller uses the default timeouts.
		if (su == null) return null;

		// Prefer the single-company path from contextMap
		if (su.getUserContextDTO() != null && su.getUserContextDTO().getContextMap() != null) {
			// The context's company entry is used only when it is a map whose companies value is a
			// list holding exactly one Company. Zero or several entries fall through to the
			// repository lookup.
			Object companyCtx = su.getUserContextDTO().getContextMap().get("company");
			if (companyCtx instanceof java.util.Map) {
				Object companiesObj = ((java.util.Map<?, ?>) companyCtx).get("companies");
				if (companiesObj instanceof java.util.List) {
					java.util.List<?> list = (java.util.List<?>) companiesObj;
					if (list.size() == 1 && list.get(0) instanceof Company) {
						return (Company) list.get(0);
					}
				}
			}
		}

		// Fallback
		String companyId = su.getCurrentCompanyId();
		// A null current company id gives null rather than a lookup.
		return companyId != null ? companyRepository.findById(companyId) : null;
	}
}
