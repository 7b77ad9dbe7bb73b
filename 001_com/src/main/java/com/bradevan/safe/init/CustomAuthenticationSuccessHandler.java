/*
 * Runs after a successful login. It aligns the session idle timeout and the JSESSIONID cookie's
 * Max-Age with the current company's security policy, then picks the response. A user flagged with
 * a login error gets a 401 HTML page, and one with no user context is sent to signup with
 * encrypted OAuth details. Others go to MFA verification, MFA activation or the root, depending on
 * billing and MFA policy. Redirects use the request origin, replaced when its host is not this
 * server.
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
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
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
	private final static Logger LOGGER = LoggerFactory
			.getLogger(CustomAuthenticationSuccessHandler.class);

	@Autowired
	private CompanyRepository companyRepository;

	// Request attribute carrying the session cookie max age, resolved from company security policy.
	public static final String REQ_SESSION_COOKIE_MAX_AGE_SECS = "REQ_SESSION_COOKIE_MAX_AGE_SECS";
	// Defaults (minutes): 2h idle, 48h max-age
	private static final int DEFAULT_IDLE_MIN = 120;
	/**
	 * 2 days, i.e. 2880 minutes.
	 */
	private static final int DEFAULT_MAXAGE_MIN = 24 * 60 * 2;

	/**
	 * Reads the logged-in SecureUser from UserContextUtil, so it depends on the security context
	 * already holding this login.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onAuthenticationSuccess(HttpServletRequest req, HttpServletResponse res, Authentication auth)
			throws IOException, ServletException {

		// Align JSESSIONID lifetime with company policy.
		HttpSession session = req.getSession(false);
		// getSession(false) creates no session, so without one no timeout is set and no cookie is
		// re-emitted.
		if (session != null) {
			Company company = resolveCompany();
			if (company != null) {
				LOGGER.debug("Company is:" + company.getUrlPrefix());
			}
			SecurityPolicy sp = (company != null) ? company.getSecurityPolicy() : null;

			// A missing policy or field falls back to the defaults; e.g. a 30-minute policy gives
			// 1800 idle seconds, and 0 or negative is raised to 1 minute.
			int idleMin = (sp != null && sp.getSessionInactivityTimeout() != null)
					? sp.getSessionInactivityTimeout()
					: DEFAULT_IDLE_MIN;
			LOGGER.debug("Idle time is:" + idleMin + " minutes");
			int maxAgeMin = (sp != null && sp.getSessionMaxAge() != null) ? sp.getSessionMaxAge() : DEFAULT_MAXAGE_MIN;
			LOGGER.debug("MaxAge is:" + maxAgeMin + " minutes");

			session.setMaxInactiveInterval(Math.max(1, idleMin) * 60); // idle seconds

			// Expose the cookie max-age to later request handling
			int cookieMaxAgeSecs = Math.max(1, maxAgeMin) * 60; // seconds
			// Stored in seconds, e.g. the 2880-minute default becomes 172800.
			req.setAttribute(REQ_SESSION_COOKIE_MAX_AGE_SECS, cookieMaxAgeSecs);

			// Re-emit JSESSIONID with explicit Max-Age
			String jsid = session.getId();
			// Only an app.env of exactly "prod" adds the Secure flag and a Domain taken from
			// server.domain.
			boolean prod = "prod".equals(env.getProperty("app.env"));
			String domain = prod ? env.getProperty("server.domain") : null;

			StringBuilder sb = new StringBuilder()
					.append("JSESSIONID=").append(jsid)
					.append("; Path=/")
					.append("; Max-Age=").append(cookieMaxAgeSecs)
					.append("; HttpOnly");
			if (prod) sb.append("; Secure");
			if (domain != null && !domain.isEmpty()) {
				sb.append("; Domain=").append(domain);
			}

			// addHeader appends to the response instead of replacing any Set-Cookie header already
			// set.
			res.addHeader("Set-Cookie", sb.toString());
		}

		SecureUser secureUser = UserContextUtil.getUserContext();

		String origin = SystemUtil.getOrigin(req);
		// An invalid origin becomes "", so the check below is skipped and redirects become
		// relative paths such as "/welcome".
		if(!PropertyValidator.isValid(origin)) {
			origin = "";
		}
		// A foreign origin is replaced by the LDAP user's stored origin if present, else by https
		// plus this server's name.
		if(PropertyValidator.isValid(origin) && !isServerHost(origin, req.getServerName())){
			if(secureUser.getldapUser() != null && secureUser.getldapUser().getOrigin() != null)
				origin = secureUser.getldapUser().getOrigin();
			else
				origin = "https://" + req.getServerName();
		}

		// Reached only for the package-limit case, where authenticate returned a user flagged with
		// a login error.
		if(secureUser.isLoginWithError()){
			res.setStatus(HttpStatus.UNAUTHORIZED.value());
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
			out.println("<html>");
			out.println("<head><title>Unauthorized</title></head>");
			out.println("<body>");
			out.println("<h1>Unauthorized</h1>");
			out.println("<p>Users or guest users limit exceeded, please contact admin.</p>");
			out.println("<a href=\"/signout\">Logout</a>");
			out.println("</body>");
			out.println("</html>");

		}else if (secureUser.getUserContextDTO() == null) { // signup
			// A null user context means signup. If encryption fails, oauthInfo stays null and the
			// redirect carries the text "null".
			String oauthInfo = null;
			try {
				oauthInfo = EncDecUtility.encryptSimple(new Gson().toJson(UserContextUtil.getUserContext().getOauthInfoMap()));
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			res.sendRedirect(origin + "/welcome?signupinfo=" + oauthInfo);
		} else {
			// A "tfs" context entry of "true" adds a session-scoped auth_method cookie on path /.
			if("true".equals(secureUser.getUserContextDTO().getContextMap().get("tfs"))) {
				Cookie cookie= new Cookie("auth_method", "tfs");
				cookie.setPath("/");
				res.addCookie(cookie);
			}
			
			// Reload company from DB
			Company updatedCompany = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
			
			// Check if premium using the reloaded company object
			boolean isPremiumBilling = false;
			// With no package config the company counts as premium; with a config lacking an MFA
			// flag, isPremium decides; otherwise the MFA flag decides.
			if(!PropertyValidator.isValid(updatedCompany.getPaymentPackageConfig())) {
				isPremiumBilling = true;
			}else {
				if(!PropertyValidator.isValid(updatedCompany.getPaymentPackageConfig().getMFA()))
					isPremiumBilling = updatedCompany.getIsPremium();
				else
					isPremiumBilling = updatedCompany.getPaymentPackageConfig().getMFA();
			}
			
			if(isPremiumBilling) {
				// Reloaded from the database so the MFA secret and forced-MFA fields are current
				// before they are changed and saved below.
				User user = userRepository.findByUserNameIgnoreCase(secureUser.getUsername());
				//check if mfa code was set then redirect to mfa verify
				SecurityPolicy securityPolicy = updatedCompany.getSecurityPolicy();
				// The policy forces MFA only when the policy and its flag are both valid and the
				// flag is true.
				boolean isForceMfaForAllCompanyUsers = PropertyValidator.isValid(securityPolicy)
		                && PropertyValidator.isValid(securityPolicy.isForceMfaForAllUsers())
		                && securityPolicy.isForceMfaForAllUsers();


	            // Any login whose context carries an LDAP user skips both MFA redirects.
	            boolean skipMfa = (PropertyValidator.isValid(UserContextUtil.getUserContext().getldapUser()));
	            // An existing MFA secret leads to /mfa for verification; otherwise company or
	            // per-user forcing leads to /mfaactivation. Both set requireMFACode on the session
	            // user and the saved entity.
	            if(!skipMfa && user.getMfaCodeSec() != null) {
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(true);
					user.setRequireMFACode(true);
					userRepository.save(user);
					res.sendRedirect(origin + "/mfa");	
				}else if(!skipMfa && (isForceMfaForAllCompanyUsers || (PropertyValidator.isValid(user.getforcedMFA()) && user.getforcedMFA()))) {
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(true);
					user.setRequireMFACode(true);
					userRepository.save(user);
					res.sendRedirect(origin + "/mfaactivation");	
				}else {
					// Here the flag is cleared only on the session user, not on the stored entity.
					UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(false);
					res.sendRedirect(origin + "/");
				}	
			}else {
				UserContextUtil.getUserContext().getLoggedInUser().setRequireMFACode(false);
				res.sendRedirect(origin + "/");
			}
			
		}
	}

	// Helper to check that the origin's host is this server or one of its subdomains
	private static boolean isServerHost(String origin, String serverName) {
		// An unparsable origin or one without a host is treated as foreign.
		try {
			String host = new URI(origin).getHost();
			if (host == null || serverName == null) return false;
			host = host.toLowerCase();
			String server = serverName.toLowerCase();
			// The leading dot requires a label boundary, so a host "app.host" matches server
			// "host" but "xhost" does not.
			return host.equals(server) || host.endsWith("." + server);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	// Helper to get current Company
	private Company resolveCompany() {
		// Prefers a company held in the context map under "company" and then "companies";
		// otherwise it loads the current company id from the repository.
		SecureUser su = UserContextUtil.getUserContext();
		if (su == null) return null;

		if (su.getUserContextDTO() != null && su.getUserContextDTO().getContextMap() != null) {
			Object companyCtx = su.getUserContextDTO().getContextMap().get("company");
			if (companyCtx instanceof Map) {
				Map<?, ?> m = (Map<?, ?>) companyCtx;
				Object companiesObj = m.get("companies");
				if (companiesObj instanceof List) {
					List<?> list = (List<?>) companiesObj;
					// Only a single-element list identifies the company; more than one falls back
					// to the id lookup.
					if (list.size() == 1 && list.get(0) instanceof Company) {
						return (Company) list.get(0);
					}
				}
			}
		}
		String companyId = su.getCurrentCompanyId();
		return (companyId != null) ? companyRepository.findById(companyId) : null;
	}
}
