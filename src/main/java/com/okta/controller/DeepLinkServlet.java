/*
 * Servlet that validates a posted SAML response and, on success, stores the authenticated user ID
 * as the request attribute "user". The constructor loads the validator configuration and the
 * default application once. doPost then Base64-decodes the SAMLResponse form parameter and passes
 * it, with that configuration, to SAMLValidator. Security-policy failures answer 401 and any other
 * error answers 500.
 */
package com.okta.controller;

import com.okta.saml.Application;
import com.okta.saml.Configuration;
import com.okta.saml.SAMLResponse;
import com.okta.saml.SAMLValidator;
import com.bradevan.safe.utils.StringUtils;

import java.nio.charset.Charset;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.ws.security.SecurityPolicyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeepLinkServlet extends HttpServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeepLinkServlet.class);
	private static final String SAML_RESPONSE = "SAMLResponse";
	
	protected SAMLValidator validator;
	protected Configuration configuration;
	protected Application app;

	public DeepLinkServlet() {
		try {
			validator = new SAMLValidator();
			// The path is relative, so it resolves against the process working directory.
			configuration = validator.getConfigurationFrom("src/main/resources/valid-config.xml");

			app = configuration.getDefaultApplication();
			// Configuration problems are only logged; the servlet is still created with whatever
			// was loaded.
			if (configuration.getDefaultEntityID() == null) {
				LOGGER.error("Default application has not been configured in configuration.");
			} else if (app == null) {
				LOGGER.error("Could not find default application in configuration: "
						+ configuration.getDefaultEntityID());
			}
		} catch (Exception e) {
			// Logged rather than rethrown, so servlet construction never fails here.
			LOGGER.error(e.getMessage());
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			String responseString = request.getParameter(SAML_RESPONSE);
			if (responseString == null) {
				// A missing parameter falls into the generic catch below and yields 500, not 401.
				throw new Exception(SAML_RESPONSE + " parameter missing");
			}
			
			// The parameter arrives Base64-encoded; decoding its bytes gives the SAML XML as UTF-8
			// text.
			responseString = new String(Base64.decodeBase64(responseString.getBytes("UTF-8")),
					Charset.forName("UTF-8"));
			LOGGER.info(SAML_RESPONSE + " received");

			SAMLResponse samlResponse = validator.getSAMLResponse(responseString, configuration);

			LOGGER.info("SAML authentication successful");
			// Only a request attribute is set; nothing is written to the response body.
			request.setAttribute("user", samlResponse.getUserID());			
		} catch (SecurityPolicyException e) {
			// This catch comes before the generic one, so validation failures map to 401 rather
			// than 500.
			LOGGER.info("SAML authentication unsuccessful");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			LOGGER.error(StringUtils.getTraceString(e));
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} 
	}
}
