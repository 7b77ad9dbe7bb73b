// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: an identity provider application of a Configuration.
package com.okta.saml;

import com.bradevan.safe.persistence.entity.SAMLConfig;

import java.security.cert.X509Certificate;

/** One identity provider: its issuer (entity id), sign-in and sign-out URLs and signing certificate. */
public class Application {

	private final String entityID;
	private final String authenticationURL;
	private final String logoutURL;
	private final X509Certificate certificate;
	private final String spEntityID;
	private SAMLConfig config;

	Application(String entityID, String authenticationURL, String logoutURL, X509Certificate certificate, String spEntityID) {
		this.entityID = entityID;
		this.authenticationURL = authenticationURL;
		this.logoutURL = logoutURL;
		this.certificate = certificate;
		this.spEntityID = spEntityID;
	}

	public String getAuthenticationURL() {
		return authenticationURL;
	}

	public String getLogoutURL() {
		return logoutURL;
	}

	public SAMLConfig getConfig() {
		return config;
	}

	public void setConfig(SAMLConfig config) {
		this.config = config;
	}

	String getEntityID() {
		return entityID;
	}

	X509Certificate getCertificate() {
		return certificate;
	}

	String getSpEntityID() {
		return spEntityID;
	}
}
