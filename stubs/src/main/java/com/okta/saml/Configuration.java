// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: the parsed SAML configuration (valid-config.xml).
package com.okta.saml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.ws.security.SecurityPolicyException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The identity provider applications and the service provider's entity id, read from XML of the form
 * {@code <configuration><default>ENTITY_ID</default><sp><entityID>..</entityID></sp><applications>
 * <application><entityID/><authenticationURL/><logoutURL/><certificate/></application></applications></configuration>}.
 */
public class Configuration {

	private final Map<String, Application> applications = new LinkedHashMap<>();
	private String defaultEntityID;

	Configuration(String xml) throws SecurityPolicyException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			Element root = document.getDocumentElement();
			defaultEntityID = text(root, "default");
			Element sp = child(root, "sp");
			String spEntityID = sp != null ? text(sp, "entityID") : null;
			NodeList nodes = root.getElementsByTagName("application");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element app = (Element) nodes.item(i);
				String entityID = text(app, "entityID");
				if (entityID == null) {
					throw new SecurityPolicyException("Application without entityID in configuration.");
				}
				applications.put(entityID, new Application(entityID, text(app, "authenticationURL"), text(app, "logoutURL"),
						certificate(text(app, "certificate")), spEntityID));
			}
		} catch (SecurityPolicyException e) {
			throw e;
		} catch (Exception e) {
			throw new SecurityPolicyException("Invalid SAML configuration: " + e.getMessage(), e);
		}
	}

	public String getDefaultEntityID() {
		return defaultEntityID;
	}

	public Application getDefaultApplication() {
		return defaultEntityID != null ? applications.get(defaultEntityID) : null;
	}

	Application getApplication(String entityID) {
		return entityID != null ? applications.get(entityID) : null;
	}

	private static X509Certificate certificate(String pem) throws Exception {
		if (pem == null) {
			return null;
		}
		String body = pem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").replaceAll("\\s", "");
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));
	}

	private static Element child(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		if (element == null) {
			return null;
		}
		String value = element.getTextContent().trim();
		return value.isEmpty() ? null : value;
	}
}
