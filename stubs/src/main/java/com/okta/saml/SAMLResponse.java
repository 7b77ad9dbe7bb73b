// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: a checked SAML 2 Response from an identity provider.
package com.okta.saml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.security.SecurityPolicyException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;

/**
 * Parses a SAML 2 Response and accepts it only when its status is Success, it comes from an
 * application of the configuration, it (or its assertion) carries a valid signature of that
 * application's certificate, and its assertion's time conditions hold. Then gives the subject's
 * NameID and the assertion's attributes.
 */
public class SAMLResponse {

	private static final int CLOCK_SKEW_SECONDS = 300;

	private final String userID;
	private final Map<String, List<String>> attributes = new LinkedHashMap<>();

	public SAMLResponse(String xml, Configuration configuration) throws SecurityPolicyException {
		Response response = parse(xml);

		if (response.getStatus() == null || response.getStatus().getStatusCode() == null
				|| !StatusCode.SUCCESS_URI.equals(response.getStatus().getStatusCode().getValue())) {
			throw new SecurityPolicyException("SAML response status is not Success.");
		}
		if (response.getAssertions().isEmpty()) {
			throw new SecurityPolicyException("SAML response holds no assertion.");
		}
		Assertion assertion = response.getAssertions().get(0);

		String issuer = response.getIssuer() != null ? response.getIssuer().getValue()
				: assertion.getIssuer() != null ? assertion.getIssuer().getValue() : null;
		Application app = configuration.getApplication(issuer);
		if (app == null) {
			throw new SecurityPolicyException("SAML response issuer is not configured: " + issuer);
		}
		if (app.getCertificate() == null) {
			throw new SecurityPolicyException("No certificate configured for issuer: " + issuer);
		}

		boolean signed = false;
		if (response.getSignature() != null) {
			verify(response.getSignature(), app.getCertificate());
			signed = true;
		}
		if (assertion.getSignature() != null) {
			verify(assertion.getSignature(), app.getCertificate());
			signed = true;
		}
		if (!signed) {
			throw new SecurityPolicyException("SAML response is not signed.");
		}

		checkConditions(assertion.getConditions());

		if (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
			throw new SecurityPolicyException("SAML assertion has no subject NameID.");
		}
		userID = assertion.getSubject().getNameID().getValue();

		for (AttributeStatement statement : assertion.getAttributeStatements()) {
			for (Attribute attribute : statement.getAttributes()) {
				List<String> values = attributes.computeIfAbsent(attribute.getName(), k -> new ArrayList<>());
				for (XMLObject value : attribute.getAttributeValues()) {
					String text = value instanceof XSString ? ((XSString) value).getValue()
							: value instanceof XSAny ? ((XSAny) value).getTextContent()
							: value.getDOM() != null ? value.getDOM().getTextContent() : null;
					if (text != null) {
						values.add(text);
					}
				}
			}
		}
	}

	public String getUserID() {
		return userID;
	}

	/** Attribute name to its values, in the order the assertion gives them. */
	public Map<String, List<String>> getAttributes() {
		return attributes;
	}

	private static Response parse(String xml) throws SecurityPolicyException {
		try {
			BasicParserPool parserPool = new BasicParserPool();
			parserPool.setNamespaceAware(true);
			Map<String, Boolean> features = new HashMap<>();
			features.put("http://apache.org/xml/features/disallow-doctype-decl", true);
			parserPool.setBuilderFeatures(features);
			Element root = parserPool.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			XMLObject object = org.opensaml.xml.Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
			if (!(object instanceof Response)) {
				throw new SecurityPolicyException("Not a SAML 2 Response.");
			}
			return (Response) object;
		} catch (SecurityPolicyException e) {
			throw e;
		} catch (Exception e) {
			throw new SecurityPolicyException("Problem parsing the SAML response.", e);
		}
	}

	private static void verify(Signature signature, X509Certificate certificate) throws SecurityPolicyException {
		try {
			new SAMLSignatureProfileValidator().validate(signature);
			BasicX509Credential credential = new BasicX509Credential();
			credential.setEntityCertificate(certificate);
			new SignatureValidator(credential).validate(signature);
		} catch (Exception e) {
			throw new SecurityPolicyException("SAML signature is not valid.", e);
		}
	}

	private static void checkConditions(Conditions conditions) throws SecurityPolicyException {
		if (conditions == null) {
			return;
		}
		DateTime now = new DateTime();
		if (conditions.getNotBefore() != null && now.plusSeconds(CLOCK_SKEW_SECONDS).isBefore(conditions.getNotBefore())) {
			throw new SecurityPolicyException("SAML assertion is not yet valid.");
		}
		if (conditions.getNotOnOrAfter() != null && !now.minusSeconds(CLOCK_SKEW_SECONDS).isBefore(conditions.getNotOnOrAfter())) {
			throw new SecurityPolicyException("SAML assertion has expired.");
		}
	}
}
