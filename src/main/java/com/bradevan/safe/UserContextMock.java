/*
 * Builds a SecureUser for a user name and sets it as the authenticated principal in the current
 * thread's Spring Security context, with no password check. getUserContext looks the user up by
 * name, ignoring case. For an active user it fills a UserContextDTO map with the user, their
 * non-archived companies, the tenant and URL prefix of the first such company, and deployment
 * settings from the Environment. Unknown or inactive users yield null.
 */
package com.bradevan.safe;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.TokenRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * <h1>UserContextMock</h1>
 * <p>Used to set the intrinsic UserDetails to UsernamePasswordAuthenticationToken</p>
 * 
 */
@Component
public class UserContextMock {

	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private TokenRepository tokenRepository;
	
	@Autowired
	private ConfigRepository configRepository;
	
	@Autowired
	private Environment env;
	
	/**
	 * Replaces the current thread's authentication; every user name gets the same fixed ADMIN and
	 * ACTUATOR authorities.
	 */
	public void setUserContext(String userName) {
		
		SecureUser secureUser =  getUserContext(userName);
		    
	    SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(secureUser, AuthorityUtils.createAuthorityList("ADMIN","ACTUATOR")));
	}

	public SecureUser getUserContext(String userName) {
		
		SecureUser secureUser = null;

		UserContextDTO userContext = new UserContextDTO();
		User user = userRepository.findByUserNameIgnoreCase(userName);
		if (user != null && user.getIsActive()) {

			// A null stored password is replaced by a random UUID on the loaded entity so
			// SecureUser gets a non-null value; the change is not saved here.
			if (user.getPassword() == null) {
				user.setPassword(UUID.randomUUID().toString());
			}

			secureUser = new SecureUser(user.getUserName(), user.getPassword());
			userContext.getContextMap().put("user", user);

			List<UserCompany> userCompanyList = user.getUserCompanies();
			List<Company> companies = new ArrayList<Company>();
			if (PropertyValidator.isValid(userCompanyList)) {
				// Companies marked archive are dropped, and the remaining ones keep their list
				// order.
				for (UserCompany uc : userCompanyList) {
					if (!uc.getCompany().isArchive()) {
						companies.add(uc.getCompany());
					}
				}

			}
			// Tenant and URL prefix come from the first non-archived company; with none, they
			// are not set.
			if (!companies.isEmpty()) {
				userContext.getContextMap().put("tenant", companies.get(0).getTenant());
				userContext.getContextMap().put("urlPrefix", companies.get(0).getUrlPrefix());
			}
			userContext.getContextMap().put("companies", companies);
			// "https" is chosen whenever redirect.from.http.server.port is set, whatever its
			// value; otherwise "http".
			userContext.getContextMap().put("urlScheme", (env.getProperty("redirect.from.http.server.port") != null)?"https":"http");
			// These settings are copied as read and are null when the properties are absent.
			userContext.getContextMap().put("serverDomain", env.getProperty("server.domain"));
			userContext.getContextMap().put("isLocalDeployment", env.getProperty("isLocalDeployment"));

			secureUser.setUserContextDTO(userContext);

		}
		 // Null for an unknown or inactive user.
		 return secureUser;
	}
}
