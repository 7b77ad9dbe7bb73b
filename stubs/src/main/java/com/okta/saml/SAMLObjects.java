// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: OpenSAML building and marshalling helpers.
package com.okta.saml;

import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;

class SAMLObjects {

	@SuppressWarnings("unchecked")
	static <T extends XMLObject> T build(QName name) {
		return (T) org.opensaml.xml.Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	static String toXml(XMLObject object) {
		try {
			StringWriter writer = new StringWriter();
			XMLHelper.writeNode(org.opensaml.xml.Configuration.getMarshallerFactory().getMarshaller(object).marshall(object), writer);
			return writer.toString();
		} catch (MarshallingException e) {
			throw new IllegalStateException(e);
		}
	}
}
