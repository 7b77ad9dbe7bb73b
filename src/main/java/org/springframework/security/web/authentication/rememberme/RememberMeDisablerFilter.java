/*
 * Runs once per request ahead of the rest of the chain. On a matching login POST it looks up the
 * posted user name through UserRepository and checks the first company's SecurityPolicy. If the
 * policy has a session limit, it passes a wrapped request onward. Filters after this one read
 * parameters from the wrapper, so to them the remember-me parameter looks absent.
 */
package org.springframework.security.web.authentication.rememberme;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.SecurityPolicy;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.UserRepository;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * On a form login ("u"/"p" posted to /login), drops the remember-me parameter "rmb" when the
 * user's company has a session policy (maximum age or inactivity timeout), so that no remember-me
 * token outlives the session the policy allows.
 */
public class RememberMeDisablerFilter extends OncePerRequestFilter {

	private static final String REMEMBER_ME_PARAMETER = "rmb";

	private final UserRepository userRepository;

	public RememberMeDisablerFilter(UserRepository userRepository) {
		this.userRepository = userRepository;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// The checks are joined by && so that the user lookup runs only for a login POST that
		// includes rmb.
		if ("POST".equals(request.getMethod()) && "/login".equals(request.getServletPath())
				&& request.getParameter(REMEMBER_ME_PARAMETER) != null && hasSessionPolicy(request.getParameter("u"))) {
			// Only the wrapped request is passed onward; the original keeps its parameters.
			request = new WithoutRememberMe(request);
		}
		filterChain.doFilter(request, response);
	}

	private boolean hasSessionPolicy(String userName) {
		// A login without a "u" parameter keeps rmb as posted.
		if (userName == null) {
			return false;
		}
		// The name is trimmed and matched without regard to case.
		User user = userRepository.findByUserNameIgnoreCase(userName.trim());
		// Only the user's first company is checked; a user with no companies keeps remember-me.
		if (user == null || user.getUserCompanies() == null || user.getUserCompanies().isEmpty()
				|| user.getUserCompanies().get(0) == null) {
			return false;
		}
		Company company = user.getUserCompanies().get(0).getCompany();
		SecurityPolicy policy = company != null ? company.getSecurityPolicy() : null;
		// Either a maximum age or an inactivity timeout is enough to drop rmb.
		return policy != null && (policy.getSessionMaxAge() != null || policy.getSessionInactivityTimeout() != null);
	}

	/**
	 * All four parameter accessors are overridden, so code reading rmb by any route sees it as
	 * absent.
	 */
	private static class WithoutRememberMe extends HttpServletRequestWrapper {

		WithoutRememberMe(HttpServletRequest request) {
			super(request);
		}

		@Override
		public String getParameter(String name) {
			return REMEMBER_ME_PARAMETER.equals(name) ? null : super.getParameter(name);
		}

		@Override
		public String[] getParameterValues(String name) {
			return REMEMBER_ME_PARAMETER.equals(name) ? null : super.getParameterValues(name);
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			// The servlet parameter map is immutable, so the filtered view is built from a copy.
			Map<String, String[]> parameters = new HashMap<>(super.getParameterMap());
			parameters.remove(REMEMBER_ME_PARAMETER);
			return Collections.unmodifiableMap(parameters);
		}

		@Override
		public Enumeration<String> getParameterNames() {
			// Names come from the filtered map, so the names and values stay consistent.
			return Collections.enumeration(getParameterMap().keySet());
		}
	}
}
