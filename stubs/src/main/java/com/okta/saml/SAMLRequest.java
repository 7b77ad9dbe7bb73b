// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: a SAML 2 AuthnRequest to an identity provider.
package com.okta.saml;

import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.okta.saml.util.UUIDIdentifer;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestedAuthnContext;

/** toString() gives the request's XML. */
public class SAMLRequest {

	private final AuthnRequest authnRequest;

	SAMLRequest(Application app, boolean forceAuthn, String authnContextClassRef) {
		authnRequest = SAMLObjects.build(AuthnRequest.DEFAULT_ELEMENT_NAME);
		authnRequest.setID(new UUIDIdentifer().getId());
		authnRequest.setVersion(SAMLVersion.VERSION_20);
		authnRequest.setIssueInstant(new DateTime());
		authnRequest.setDestination(app.getAuthenticationURL());
		authnRequest.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
		authnRequest.setForceAuthn(forceAuthn);
		SAMLConfig config = app.getConfig();
		if (config != null && config.isIncludeAssertionConsumerServiceURL() && config.getCallBack() != null) {
			authnRequest.setAssertionConsumerServiceURL(config.getCallBack());
		}
		Issuer issuer = SAMLObjects.build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(app.getSpEntityID());
		authnRequest.setIssuer(issuer);
		NameIDPolicy nameIDPolicy = SAMLObjects.build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
		nameIDPolicy.setAllowCreate(true);
		authnRequest.setNameIDPolicy(nameIDPolicy);
		if (authnContextClassRef != null && !authnContextClassRef.trim().isEmpty()) {
			AuthnContextClassRef classRef = SAMLObjects.build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			classRef.setAuthnContextClassRef(authnContextClassRef.trim());
			RequestedAuthnContext requested = SAMLObjects.build(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
			requested.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
			requested.getAuthnContextClassRefs().add(classRef);
			authnRequest.setRequestedAuthnContext(requested);
		}
	}

	public AuthnRequest getAuthnRequest() {
		return authnRequest;
	}

	@Override
	public String toString() {
		return SAMLObjects.toXml(authnRequest);
	}
}
