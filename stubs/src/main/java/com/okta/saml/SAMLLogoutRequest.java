// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: a SAML 2 LogoutRequest to an identity provider.
package com.okta.saml;

import com.okta.saml.util.UUIDIdentifer;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;

/** toString() gives the request's XML. */
public class SAMLLogoutRequest {

	private final LogoutRequest logoutRequest;

	SAMLLogoutRequest(Application app, String samlUserId) {
		logoutRequest = SAMLObjects.build(LogoutRequest.DEFAULT_ELEMENT_NAME);
		logoutRequest.setID(new UUIDIdentifer().getId());
		logoutRequest.setVersion(SAMLVersion.VERSION_20);
		logoutRequest.setIssueInstant(new DateTime());
		logoutRequest.setDestination(app.getLogoutURL());
		Issuer issuer = SAMLObjects.build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(app.getSpEntityID());
		logoutRequest.setIssuer(issuer);
		NameID nameID = SAMLObjects.build(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setValue(samlUserId);
		logoutRequest.setNameID(nameID);
	}

	public LogoutRequest getLogoutRequest() {
		return logoutRequest;
	}

	@Override
	public String toString() {
		return SAMLObjects.toXml(logoutRequest);
	}
}
