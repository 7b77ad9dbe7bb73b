/*
 * Checks sign-in through LDAP against an UnboundID in-memory directory. Setup builds the directory
 * with an interceptor that turns Active Directory-style "name@domain" binds into DN binds, adds an
 * Administrator and an ssoldap person, and starts listening. It then has a signed-in admin save
 * the LDAP settings pointing at that port. The tests sign in through the login form with the
 * directory password and with a wrong one. Teardown resets the LDAP settings and shuts the
 * directory down.
 */
package com.bradevan.safe.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Signing in through LDAP: the admin saves the directory's settings through /admin/save/ldapconfig,
 * then a user signs in through the login form with the password the directory (UnboundID in-memory,
 * answering binds by userPrincipalName as Active Directory does) holds for them.
 */
public class LdapSignInTest {

	/**
	 * Base DN of the directory; the user entries sit under cn=Users beneath it.
	 */
	private static final String BASE = "dc=corp,dc=example";
	private static InMemoryDirectoryServer directory;
	private static RestTemplate admin;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so entries may use objectClass user and
		// attributes such as userPrincipalName and sAMAccountName without defining them.
		config.setSchema(null);
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest bind = request.getRequest();
				// A bind DN containing "@" is treated as a userPrincipalName. The subtree search
				// finds the entry holding it, and the bind is rewritten to that entry's DN with
				// the same password. With no match the request is left unchanged and the bind
				// fails as usual.
				if (bind.getBindDN().contains("@")) {
					// directory is read here even though it is assigned below; that works because
					// binds arrive only after startListening.
					SearchResultEntry entry = directory.searchForEntry(BASE, SearchScope.SUB,
							Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
					if (entry != null) {
						request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
					}
				}
			}
		});
		directory = new InMemoryDirectoryServer(config);
		// Parents are added before children: the base entry, then cn=Users, then the people.
		directory.add("dn: " + BASE, "objectClass: domain", "dc: corp");
		directory.add("dn: cn=Users," + BASE, "objectClass: container", "cn: Users");
		person("Administrator", "Admin#Pw1");
		person("ssoldap", "Ldap#Pw1");
		directory.startListening();

		TestApp.newCompanyAdmin("sso-ldap-admin@example.com", "Secret#123");
		// The database user ssoldap has a password different from the directory one, so signing in
		// with Ldap#Pw1 shows the directory checks the password.
		TestApp.newCompanyAdmin("ssoldap", "OnlyInDb#1");
		// Saves an empty Config only when none exists, so at least one config record is present
		// before the LDAP settings are saved.
		if (TestApp.bean(ConfigRepository.class).findAll().isEmpty()) {
			TestApp.bean(ConfigRepository.class).save(new Config());
		}
		admin = TestApp.client();
		TestApp.signIn(admin, "sso-ldap-admin@example.com", "Secret#123");
		// userDn uses the userPrincipalName form, so the admin bind goes through the interceptor.
		// The port is sent as a string, and login true is part of the saved settings.
		String saved = admin.postForObject(TestApp.base + "/admin/save/ldapconfig", json("{\"host\":\"127.0.0.1\",\"port\":\""
				+ directory.getListenPort() + "\",\"baseDn\":\"" + BASE + "\",\"userDn\":\"Administrator@corp.example\","
				+ "\"password\":\"Admin#Pw1\",\"addUserDn\":\"cn=Users\",\"ldapType\":\"ActiveDirectory\",\"login\":true}"), String.class);
		assertTrue(saved, saved.contains("\"success\":true"));
	}

	@AfterClass
	public static void stop() {
		admin.postForObject(TestApp.base + "/admin/reset/ldapconfig", json("{}"), String.class);
		directory.shutDown(true);
	}

	@Test
	public void directoryPasswordSignsIn() {
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "ssoldap", "Ldap#Pw1");
		ResponseEntity<String> me = rest.getForEntity(TestApp.base + "/plan/userInfo", String.class);
		assertEquals(HttpStatus.OK, me.getStatusCode());
		assertTrue(me.getBody().contains("ssoldap"));
	}

	@Test
	public void wrongDirectoryPasswordIsRefused() {
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "ssoldap", "Wrong#Pw1");
		// Any status other than 200 counts as refused, because the route's exact failure code is
		// not fixed.
		assertNotEquals(HttpStatus.OK, rest.getForEntity(TestApp.base + "/plan/userInfo", String.class).getStatusCode());
	}

	private static void person(String id, String password) throws Exception {
		String dn = "cn=" + id + ",cn=Users," + BASE;
		directory.add("dn: " + dn, "objectClass: user", "cn: " + id, "sAMAccountName: " + id, "distinguishedName: " + dn,
				"userPrincipalName: " + id + "@corp.example", "mail: " + id + "@corp.example", "userPassword: " + password);
	}

	/**
	 * Package-level helper, also used by SamlSignInTest, that sends a raw JSON string with the
	 * application/json content type.
	 */
	static HttpEntity<String> json(String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return new HttpEntity<>(body, headers);
	}
}
