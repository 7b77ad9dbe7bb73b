/*
 * Runs after logout and chooses where to send the browser. It picks a SAML configuration: by the
 * current company's tenant on non-local prod deployments with a current company, and otherwise the
 * first stored configuration. If that configuration has an identity-provider single sign-out value
 * and the user has a SAML id, the browser goes to /logout/saml with that id. Otherwise the
 * redirect parameter is followed when isLocalRedirect accepts it, and the fallback is the login
 * page with returnTo=/sessions. IOExceptions from redirects are logged, not rethrown.
 */
package com.bradevan.safe.init;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Component;

@Component
class CustomLogoutHandler implements LogoutSuccessHandler {

	@Autowired
	private SAMLConfigRepository samlConfigRepository;

	@Autowired
	private CompanyRepository companyRepository;
	
	@Autowired
	private Environment env;

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomAuthenticationSuccessHandler.class);

	@Override
	public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) {
		try {
			boolean isLocalDeployment = env.getProperty("isLocalDeployment").equals("true");
			SAMLConfig samlConfig = null;
			// The else branch also covers non-prod environments and a missing context or company.
			if (!isLocalDeployment && env.getProperty("app.env").equals("prod")
					&& UserContextUtil.getUserContext() != null
					&& UserContextUtil.getUserContext().getCurrentCompany() != null) {

				Company company = companyRepository
						.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
				if (PropertyValidator.isValid(company)) {
					samlConfig = samlConfigRepository.findByTenant(company.getTenant());

				}

			} else {
				List<SAMLConfig> samlConfigList = samlConfigRepository.findAll();
				if (PropertyValidator.isValid(samlConfigList)) {
					samlConfig = samlConfigList.get(0);
				}
			}
			if (PropertyValidator.isValid(samlConfig)
					&& PropertyValidator.isValid(samlConfig.getIdentityProviderSingleSignOut())
					&& authentication != null) {
				SecureUser secureUser = (SecureUser) authentication.getPrincipal();
				// The user comes from the context map's user entry of the principal, which is cast
				// to SecureUser.
				User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
				String samlId = user.getSamlUserId();
				if (PropertyValidator.isValid(samlId)) {
					response.sendRedirect("/logout/saml?samlId=" + samlId);
					return;
				}
			} 
			String redirectUrl = request.getParameter("redirect");
            if (PropertyValidator.isValid(redirectUrl) && isLocalRedirect(request, redirectUrl)) {
                response.sendRedirect(redirectUrl);
            } else {
                // Encoding /sessions gives returnTo=%2Fsessions.
                response.sendRedirect("/login?returnTo=" + java.net.URLEncoder.encode("/sessions", "UTF-8"));
            }
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	private static boolean isLocalRedirect(HttpServletRequest request, String url) {
		// A path starting with a single slash stays on this host. A path starting with // or /\ is
		// rejected because browsers can read it as a host name.
		if (url.startsWith("/")) {
			return !url.startsWith("//") && !url.startsWith("/\\");
		}
		try {
			java.net.URI uri = new java.net.URI(url);
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (java.net.URISyntaxException e) {
			return false;
		}
	}
}
