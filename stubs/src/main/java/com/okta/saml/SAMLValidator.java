// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: reads configurations, builds requests, checks responses.
package com.okta.saml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.opensaml.DefaultBootstrap;
import org.opensaml.ws.security.SecurityPolicyException;
import org.opensaml.xml.ConfigurationException;

public class SAMLValidator {

	private static volatile boolean bootstrapped;

	/** Starts OpenSAML once per process: its builders, marshallers and XML security. */
	public SAMLValidator() throws ConfigurationException {
		synchronized (SAMLValidator.class) {
			if (!bootstrapped) {
				DefaultBootstrap.bootstrap();
				bootstrapped = true;
			}
		}
	}

	public Configuration getConfiguration(String xml) throws SecurityPolicyException {
		return new Configuration(xml);
	}

	public Configuration getConfigurationFrom(String path) throws SecurityPolicyException, IOException {
		return new Configuration(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** Parses the given response XML and checks it against the configuration; see SAMLResponse. */
	public SAMLResponse getSAMLResponse(String xml, Configuration configuration) throws SecurityPolicyException {
		return new SAMLResponse(xml, configuration);
	}

	public SAMLRequest getSAMLRequest(Application app, boolean forceAuthn, String authnContextClassRef) {
		return new SAMLRequest(app, forceAuthn, authnContextClassRef);
	}

	public SAMLLogoutRequest getSAMLLogoutRequest(Application app, boolean forceAuthn, String authnContextClassRef, String samlUserId) {
		return new SAMLLogoutRequest(app, samlUserId);
	}
}
