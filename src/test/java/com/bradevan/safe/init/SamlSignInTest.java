/*
 * Checks sign-in through SAML with a signed response posted to /login/saml/acs. Setup moves a new
 * admin into the first company, generates a self-signed RSA certificate for the identity provider
 * and has the admin save the issuer and certificate as that company's SAML settings. postResponse
 * builds a SAML 2.0 response with OpenSAML: one assertion naming the user by NameID and a "login"
 * attribute, signed with whichever key it is given. The tests post it signed with the saved key
 * and with an unrelated key. Teardown resets the SAML settings by tenant and deletes the user.
 */
package com.bradevan.safe.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.cert.PublicKeyAlgorithmIdentifier;
import com.unboundid.util.ssl.cert.SignatureAlgorithmIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.http.ResponseEntity;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Signing in through SAML: the admin saves the identity provider's issuer and certificate through
 * /admin/save/samlconfig, then the identity provider's signed response posted to /login/saml/...
 * (the Azure SAML filter, checked by the stand-in for Okta's SAML toolkit) signs its user in.
 * Local installs take the SAML settings of the first company, so its admin saves them.
 */
public class SamlSignInTest {

	private static final String ISSUER = "http://idp.sso-test.example";
	private static String email;
	private static Company company;
	private static User user;
	private static RestTemplate admin;
	private static KeyPair idpKey;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		// A random six-character suffix keeps the e-mail unique across runs that share one
		// database.
		email = "sso-saml-" + UUID.randomUUID().toString().substring(0, 6) + "@example.com";
		user = TestApp.newCompanyAdmin(email, "Secret#123");
		// The user is moved into the first company and its tenant and saved again, so the saved
		// SAML settings are that company's.
		company = TestApp.bean(CompanyRepository.class).findAll().get(0);
		user.getUserCompanies().get(0).setCompany(company);
		user.setTenant(company.getTenant());
		user = TestApp.bean(UserRepository.class).save(user);

		// The certificate is valid from one minute ago (60000 ms) to one hour ahead (3600000 ms),
		// so clock skew at issue time does not make it not-yet-valid.
		ObjectPair<com.unboundid.util.ssl.cert.X509Certificate, KeyPair> idp = com.unboundid.util.ssl.cert.X509Certificate
				.generateSelfSignedCertificate(SignatureAlgorithmIdentifier.SHA_256_WITH_RSA, PublicKeyAlgorithmIdentifier.RSA,
						2048, new DN("CN=sso-test-idp"), System.currentTimeMillis() - 60000, System.currentTimeMillis() + 3600000);
		idpKey = idp.getSecond();
		// The certificate's DER bytes are base64-encoded into the xcertificate field.
		String certificate = Base64.getEncoder().encodeToString(idp.getFirst().getX509CertificateBytes());

		admin = TestApp.client();
		TestApp.signIn(admin, email, "Secret#123");
		String saved = admin.postForObject(TestApp.base + "/admin/save/samlconfig", LdapSignInTest.json("{\"identityProviderIssuer\":\""
				+ ISSUER + "\",\"identityProviderSingleSign\":\"http://127.0.0.1:1/sso\",\"xcertificate\":\"" + certificate + "\"}"), String.class);
		// Success is judged by the saved settings echoing the issuer back.
		assertTrue(saved, saved.contains(ISSUER));
	}

	@AfterClass
	public static void stop() {
		// The reset names the company's tenant, so only those SAML settings are cleared.
		admin.postForObject(TestApp.base + "/admin/reset/samlconfig",
				LdapSignInTest.json("{\"tenant\":\"" + company.getTenant() + "\"}"), String.class);
		TestApp.bean(UserRepository.class).delete(user);
	}

	@Test
	public void signedResponseSignsIn() throws Exception {
		RestTemplate rest = TestApp.client();
		postResponse(rest, idpKey);
		ResponseEntity<String> me = rest.getForEntity(TestApp.base + "/plan/userInfo", String.class);
		assertEquals(HttpStatus.OK, me.getStatusCode());
		assertTrue(me.getBody().contains(email));
	}

	@Test
	public void responseSignedByAnotherKeyIsRefused() throws Exception {
		RestTemplate rest = TestApp.client();
		// Only the key pair is kept and its certificate is thrown away, so the signature cannot
		// verify against the saved certificate and sign-in must fail.
		KeyPair other = com.unboundid.util.ssl.cert.X509Certificate.generateSelfSignedCertificate(SignatureAlgorithmIdentifier.SHA_256_WITH_RSA,
				PublicKeyAlgorithmIdentifier.RSA, 2048, new DN("CN=other"), 0, System.currentTimeMillis() + 3600000).getSecond();
		// The answer body must contain "Invalid SAML", and the session must then not reach the
		// guarded route.
		assertTrue(postResponse(rest, other).contains("Invalid SAML"));
		assertNotEquals(HttpStatus.OK, rest.getForEntity(TestApp.base + "/plan/userInfo", String.class).getStatusCode());
	}

	/** Posts to the SAML filter a response for the user, signed with the given key, as the identity provider's form does. */
	private static String postResponse(RestTemplate rest, KeyPair key) throws Exception {
		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		// IDs start with "_" because an XML ID must begin with a letter or underscore, and a raw
		// UUID may begin with a digit.
		response.setID("_" + UUID.randomUUID());
		response.setIssueInstant(new DateTime());
		response.setVersion(SAMLVersion.VERSION_20);
		response.setIssuer(issuer());
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
		code.setValue(StatusCode.SUCCESS_URI);
		status.setStatusCode(code);
		response.setStatus(status);

		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID("_" + UUID.randomUUID());
		assertion.setIssueInstant(new DateTime());
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setIssuer(issuer());
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setValue(email);
		subject.setNameID(nameId);
		assertion.setSubject(subject);
		AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		Attribute login = build(Attribute.DEFAULT_ELEMENT_NAME);
		login.setName("login");
		// An attribute value needs an explicit xs:string type, so it is built with XSString's
		// builder and type name instead of through build.
		XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
				.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		value.setValue(email);
		login.getAttributeValues().add(value);
		statement.getAttributes().add(login);
		assertion.getAttributeStatements().add(statement);
		response.getAssertions().add(assertion);

		// Only the private key is set, so the signature carries no certificate and the receiver
		// must check it against its stored certificate.
		BasicX509Credential credential = new BasicX509Credential();
		credential.setPrivateKey(key.getPrivate());
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		// Only the assertion is signed; the outer response is not.
		assertion.setSignature(signature);
		// Marshalling must come before Signer.signObject because signing works over the DOM.
		// Changing any element after signing would break the digest.
		Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
		Signer.signObject(signature);

		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		// The XML is UTF-8 encoded and base64-encoded into the SAMLResponse form field, as an
		// HTTP-POST binding form sends it.
		form.add("SAMLResponse", Base64.getEncoder().encodeToString(
				XMLHelper.nodeToString(response.getDOM()).getBytes(StandardCharsets.UTF_8)));
		String answer = rest.postForEntity(TestApp.base + "/login/saml/acs", form, String.class).getBody();
		// A missing body becomes "" so callers can call contains without a null check.
		return answer == null ? "" : answer;
	}

	private static Issuer issuer() {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(ISSUER);
		return issuer;
	}

	/**
	 * The cast is unchecked: a QName whose builder makes another type fails with
	 * ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}
}
