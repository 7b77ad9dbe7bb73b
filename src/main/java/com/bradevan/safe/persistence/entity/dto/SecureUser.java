/*
 * Spring Security principal that also carries per-login data: a UserContextDTO, OAuth maps, a
 * skip-tenant flag and login error state. The company, user, URL and deployment lookups do not
 * read this object's own context. They fetch the SecureUser from UserContextUtil.getUserContext()
 * and read its context map under keys such as "companies", "tenant", "user", "urlScheme",
 * "serverDomain" and "ldapUser". getCurrentCompany picks the company for the current tenant, and
 * the id, prefix and access-URL helpers build on its result.
 */
package com.bradevan.safe.persistence.entity.dto;

import com.bradevan.safe.controller.HealthController;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;

public class SecureUser extends User {

	private static final long serialVersionUID = 1L;

	private UserContextDTO userContextDTO;
	private Map<?, ?> oauthInfoMap;
	private boolean skipTenant;
	private boolean debug = false;
	private boolean loginWithError = false;
	private String error;

	/**
	 * Starts empty rather than null, so callers can put entries straight away.
	 */
	private Map<String, String> oauthAuthMap = new HashMap<>();

	public Map<String, String> getOauthAuthMap() {
		return oauthAuthMap;
	}

	public void setOauthAuthMap(Map<String, String> oauthAuthMap) {
		this.oauthAuthMap = oauthAuthMap;
	}

	/**
	 * Shortcut for a fully enabled account: all four account-status flags are true, and the
	 * authorities are ADMIN and ACTUATOR.
	 */
	public SecureUser(String username, String password) {
		super(username, password, true, true, true, true,
				AuthorityUtils.createAuthorityList("ADMIN", "ACTUATOR"));
	}

	public SecureUser(String username, String password, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
	}

	public UserContextDTO getUserContextDTO() {
		return userContextDTO;
	}

	public void setUserContextDTO(UserContextDTO userContextDTO) {
		this.userContextDTO = userContextDTO;
	}

	public Map<?, ?> getOauthInfoMap() {
		return oauthInfoMap;
	}

	public void setOauthInfoMap(Map<?, ?> oauthInfoMap) {
		this.oauthInfoMap = oauthInfoMap;
	}

	/**
	 * Returns null when getCurrentCompany finds no company or the result fails the validity check.
	 */
	public String getCurrentCompanyId() {
		Company currentCompany = getCurrentCompany();
		if (PropertyValidator.isValid(currentCompany)) {
			return currentCompany.getId();
		}
		return null;
	}

	/**
	 * Returns null when there is no context user, or its context or map fails the check. With no
	 * valid tenant it returns the first company, so "companies" must then hold a non-empty list.
	 * Otherwise it compares the tenant's toString with each company's getTenant(). For example,
	 * tenant "t1" returns the first company whose tenant equals "t1", and null if none matches.
	 */
	public Company getCurrentCompany() {
        SecureUser secureUser = UserContextUtil.getUserContext();
		if (secureUser != null && PropertyValidator.isValid(secureUser.getUserContextDTO())
				&& PropertyValidator.isValid(secureUser.getUserContextDTO().getContextMap())) {
			@SuppressWarnings("unchecked")
			List<Company> companies = (List<Company>) secureUser.getUserContextDTO().getContextMap().get("companies");
			Object currentTenant = secureUser.getUserContextDTO().getContextMap().get("tenant");
			if (!PropertyValidator.isValid(currentTenant)) {
				return companies.get(0);
			}
			String currentTenantStr = currentTenant.toString();
			for (Company company : companies) {
				if (company.getTenant().equals(currentTenantStr)) {
					return company;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getCurrentCompanyId, this calls the company directly, so a current company must
	 * resolve first.
	 */
	public String getCurrentCompanyPrefix() {
		return getCurrentCompany().getUrlPrefix();
	}

	public String getMfaCodeSec() {
		return ((com.bradevan.safe.persistence.entity.User) UserContextUtil.getUserContext().getUserContextDTO().getContextMap()
				.get("user")).getMfaCodeSec();
	}

	/**
	 * Joins the scheme, "://", the current company's URL prefix, ".", and the server domain. Both
	 * map entries must be present, since toString is called on each.
	 */
	public String getAccessUrl() {
        SecureUser secureUser = UserContextUtil.getUserContext();
		String urlScheme = secureUser.getUserContextDTO().getContextMap().get("urlScheme").toString();
		String serverDomain = secureUser.getUserContextDTO().getContextMap().get("serverDomain").toString();
		return urlScheme + "://" + getCurrentCompany().getUrlPrefix() + "." + serverDomain;
	}

	public LdapUser getldapUser() {
        SecureUser secureUser = UserContextUtil.getUserContext();
		return (LdapUser) secureUser.getUserContextDTO().getContextMap().get("ldapUser");
	}

	public com.bradevan.safe.persistence.entity.User getLoggedInUser() {
		com.bradevan.safe.persistence.entity.User loggedInUser = null;
		if (UserContextUtil.getUserContext() != null) {
	        SecureUser secureUser = UserContextUtil.getUserContext();
			if (secureUser.getUserContextDTO() != null
					&& secureUser.getUserContextDTO().getContextMap() != null) {
				loggedInUser = (com.bradevan.safe.persistence.entity.User) secureUser.getUserContextDTO().getContextMap()
						.get("user");
				// Writes the tenant onto the user object held in the shared context map, so later
				// readers of that map see it. A missing tenant becomes the string "null" through
				// String.valueOf. A context without a user (an API-key request) returns null.
				if (loggedInUser != null) {
					loggedInUser.setTenant(String
							.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant")));
				}
			}
		}
		return loggedInUser;
	}

	/**
	 * The entry must be present, and its string form must equal "true" exactly, so "TRUE" or "yes"
	 * gives false.
	 */
	public boolean isLocalDeployment() {
        SecureUser secureUser = UserContextUtil.getUserContext();
		String isLocalDeployment = secureUser.getUserContextDTO().getContextMap().get("isLocalDeployment").toString();
		if (isLocalDeployment.equals("true")) {
			return true;
		}
		return false;
	}

	public boolean isSkipTenant() {
		return skipTenant;
	}

	public void setSkipTenant(boolean skipTenant) {
		this.skipTenant = skipTenant;
	}

	/**
	 * Reports HealthController.isDebug(), not the field written by setDebug.
	 */
	public boolean isDebug() {
		return HealthController.isDebug();
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isLoginWithError() {
		return loginWithError;
	}

	public void setLoginWithError(boolean loginWithError) {
		this.loginWithError = loginWithError;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

}
