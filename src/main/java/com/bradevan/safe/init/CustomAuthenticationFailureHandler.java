/*
 * Handles a failed login by counting failed attempts for the named user and locking the account
 * once a company's limit is reached. It writes an audit entry for plain bad-credential failures,
 * then redirects back to the login page with an encrypted error message. The user and company
 * repositories drive the attempt counting, while MongoTemplate writes the audit entries directly.
 */
package com.bradevan.safe.init;

import com.bradevan.safe.persistence.entity.AppAuditLog;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component
class CustomAuthenticationFailureHandler implements AuthenticationFailureHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomAuthenticationFailureHandler.class);
	
	@Autowired
	private UserRepository userRepository;

	@Autowired
	private CompanyRepository companyRepository;
	
	@Autowired
	MongoTemplate mongoTemplate;
	
	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException, ServletException {
		String errMsg = null;
		String origin = request.getHeader("origin");
		String attemptedUser = request.getParameter("u");
		// Stays -1 for unknown or already locked users and when no active company has a security
		// policy; -1 skips all counting.
		int tressPassTries = -1;
		if(attemptedUser != null) {
			User user = userRepository.findByUserNameIgnoreCase(attemptedUser);
			if( PropertyValidator.isValid(user) && !user.isLocked()) {
				// Every active company is visited and each one overwrites the limit, so the last
				// one with a policy wins.
				for(UserCompany uc : user.getUserCompanies())  {
					if( PropertyValidator.isValid(uc) && uc.getIsActive()) {
						Company c = companyRepository.findById(uc.getCompany().getId());
						if(PropertyValidator.isValid(c) && PropertyValidator.isValid(c.getSecurityPolicy())) {
							tressPassTries = c.getSecurityPolicy().getTressPassTries();
						}
					}
				}
				if(tressPassTries != -1) {
					int currTreePassCount = user.getTressPassCount();
					// With a limit of 3, counts 0, 1 and 2 are incremented and show 3, 2 and 1
					// remaining; at count 3 the account is locked.
					if(currTreePassCount >= tressPassTries) {
						user.setLocked(true);
						userRepository.save(user);
						// Replacing the exception means its message no longer matches the
						// bad-credential text below. Counted attempts therefore skip the audit
						// entry, and their own message is the one redirected.
						exception = new AuthenticationException(WebSecurityConfiguration.lockedAccountMsg) {};
					} else {
						user.setTressPassCount(user.getTressPassCount() + 1);
						userRepository.save(user);
						exception = new AuthenticationException("The email or password entered is incorrect (Remaining login attempts " + (tressPassTries - currTreePassCount) + ")") {};
					}
				}
			}
		}
		
		if (!PropertyValidator.isValid(origin)) {
			origin = "";
		}
		if (exception.getMessage().contains("UserDetailsService returned null")
				|| exception.getMessage().contains("Bad credentials")) {
			errMsg = "The email or password entered is incorrect";
			// Prefers the X-Forwarded-For header and falls back to the socket address when the
			// header is absent or empty.
			String ip = request.getHeader("X-Forwarded-For");  
			if (ip == null || "".equals(ip)) {
				ip = request.getRemoteAddr();
			}
			try {
				AppAuditLog appAuditLog = new AppAuditLog();
				appAuditLog.setEventBy(attemptedUser);
				appAuditLog.setEventSource(ip);
				mongoTemplate.insert(appAuditLog);
			}catch(Exception ex) {
				LOGGER.error(StringUtils.getTraceString(ex));
			}
		} else {
			errMsg = exception.getMessage();
		}
		
		try {
			errMsg = EncDecUtility.encryptSimple(errMsg);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		// An absent or invalid origin has become an empty string, which gives a relative /login
		// redirect.
		response.sendRedirect(origin + "/login?error=" + errMsg);		
		exception.printStackTrace();
	}
}
