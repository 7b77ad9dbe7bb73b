/*
 * Chooses where to send the browser after a logout. In a non-local "prod" environment with a
 * current company in the user context, it loads the SAML config for that company's tenant;
 * otherwise it takes the first stored SAML config. The browser goes to the SAML logout path,
 * carrying the user's SAML id, only when that config has an identity-provider single sign-out
 * value and the principal's user has a SAML id. Every other case goes to the login page.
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
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
    	try {
    		
    		// Only the exact property value "true" counts as a local deployment.
    		boolean isLocalDeployment = env.getProperty("isLocalDeployment").equals("true");
    		
    		SAMLConfig samlConfig = null;
    		// The tenant-specific lookup needs all four conditions; failing any one of them falls
    		// through to the first-config branch.
    		if(!isLocalDeployment && env.getProperty("app.env").equals("prod") && UserContextUtil.getUserContext()!=null  && UserContextUtil.getUserContext().getCurrentCompany()!=null){
    			Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
    			if(PropertyValidator.isValid(company)){
    				samlConfig = samlConfigRepository.findByTenant(company.getTenant());
    			}	
    		}else{
    			// An empty or invalid list leaves samlConfig null, which ends in the plain login
    			// redirect.
    			List<SAMLConfig> samlConfigList = samlConfigRepository.findAll();
                if(PropertyValidator.isValid(samlConfigList)){
                	samlConfig = samlConfigList.get(0);
                }
    		}
            if(PropertyValidator.isValid(samlConfig) && PropertyValidator.isValid(samlConfig.getIdentityProviderSingleSignOut()) 
            		&& authentication!=null){
        		// The principal is assumed to be a SecureUser whose context map holds the User
        		// entity under the key "user".
        		SecureUser secureUser = (SecureUser)authentication.getPrincipal();
        		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        		String samlId = user.getSamlUserId();
        		if(PropertyValidator.isValid(samlId)) {
        			response.sendRedirect("/logout/saml?samlId=" +  samlId);
        			// Returning here keeps the login redirect below from being sent as a second
        			// redirect on the same response.
        			return;
        		}
            }
			response.sendRedirect("/login");
		} catch (IOException e) {
			// If a redirect fails, the error is only logged and nothing more is written to the
			// response.
			LOGGER.error(StringUtils.getTraceString(e));
		}
    }
}
