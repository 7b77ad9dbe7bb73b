/*
 * Creates one company admin and signs in a single shared client. The tests drive the /admin and
 * /customfield routes with JSON bodies, then reload the company from the repository to check what
 * was stored. All tests share that company, so changes such as the link feature and the new name
 * persist across tests in the class.
 */
package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.repository.CompanyRepository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** The company admin changes a company setting through /admin; it is kept on the company. */
public class AdminSettingTest {

	private static RestTemplate admin;
	private static Company company;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		// The seeded admin belongs to exactly one company; its id is kept to reload the company
		// after each change.
		company = TestApp.newCompanyAdmin("acc-settings@example.com", "Secret#123").getUserCompanies().get(0).getCompany();
		admin = TestApp.client();
		TestApp.signIn(admin, "acc-settings@example.com", "Secret#123");
	}

	@Test
	public void adminTurnsOnExternalLinks() {
		String answer = admin.postForObject(TestApp.base + "/admin/toggle/externalLinkFeature",
				InvitationTest.json("{\"key\":\"externalLink\",\"value\":true}"), String.class);
		// The answer string is the failure message, so a wrong reply is shown in full.
		assertTrue(answer, answer.contains("\"externalLink\":true"));
		assertEquals(Boolean.TRUE, TestApp.bean(CompanyRepository.class).findById(company.getId()).getCustomization().getExternalLink());
	}

	@Test
	public void adminRenamesOrganisation() {
		String answer = admin.postForObject(TestApp.base + "/admin/orgName/save",
				InvitationTest.json("{\"orgName\":\"Renamed Org\"}"), String.class);
		assertTrue(answer, answer.contains("\"success\":true"));
		assertEquals("Renamed Org", TestApp.bean(CompanyRepository.class).findById(company.getId()).getName());
	}

	@Test
	public void unreachableLdapIsNotSaved() throws Exception {
		// Binding port 0 and closing the socket gives a port where nothing listens when the LDAP
		// connection is tried.
		int closedPort;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String answer = admin.postForObject(TestApp.base + "/admin/save/ldapconfig", InvitationTest.json("{\"baseUrl\":\"ldap://127.0.0.1:"
				+ closedPort + "\",\"userDn\":\"cn=admin\",\"password\":\"pw\",\"ldapType\":\"OpendLdap\"}"), String.class);
		// The connection to the closed port fails, and the route answers success false.
		assertTrue(answer, answer.contains("\"success\":false"));
	}

	/** Enabling the batch type before the batch item types exist fails; once they are made it succeeds. */
	@Test
	public void batchTypeIsEnabledAfterAFailedTry() {
		// The error-tolerant client returns the 500 as a status instead of throwing; these calls
		// send no body.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, admin.postForEntity(TestApp.base + "/customfield/enable-batch-type", null, String.class).getStatusCode());
		admin.postForObject(TestApp.base + "/customfield/initialize-batch-infrastructure", null, String.class);
		ResponseEntity<String> enabled = admin.postForEntity(TestApp.base + "/customfield/enable-batch-type", null, String.class);
		// The body is the failure message, so the server's error text shows if the retry fails.
		assertEquals(enabled.getBody(), HttpStatus.OK, enabled.getStatusCode());
	}
}
