/*
 * Signs in one new company admin once, then calls the routes beside the Jira sync with that client
 * and checks only status codes and fixed answers. A new company starts with no batches, and the
 * item type list answers 202 Accepted. An OKR resync only reports that it has started. The last
 * test changes the stored private subnet and puts the old value back in a finally block, so other
 * tests see the saved value even when its assertion fails.
 */
package com.bradevan.safe.jira;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** The routes beside the Jira sync: /batch, /external-entitites, /sync and /private, as a signed-in user calls them. */
public class SyncSideRoutesTest {

	private static RestTemplate rest;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("jira-side@example.com", "Secret#123");
		rest = TestApp.client();
		TestApp.signIn(rest, "jira-side@example.com", "Secret#123");
	}

	@Test
	public void listsBatches() {
		// The body is an empty map; the new company has no batches, so success comes with an empty
		// list.
		Map batches = rest.postForObject(TestApp.base + "/batch/get-all-batches", Map.of(), Map.class);
		assertEquals(true, batches.get("success"));
		assertEquals(List.of(), batches.get("batches"));
	}

	@Test
	public void listsExternalItemTypes() {
		ResponseEntity<List> types = rest.getForEntity(TestApp.base + "/external-entitites/item-type/all", List.class);
		assertEquals(HttpStatus.ACCEPTED, types.getStatusCode());
	}

	@Test
	public void startsOkrResync() {
		// The route answers in plain text as soon as the resync has started.
		String answer = rest.getForObject(TestApp.base + "/sync/globalOKRs?reSyncGlobalOKRs=true&baseItemType=Objective", String.class);
		assertEquals("OKRs sync process started", answer);
	}

	@Test
	public void privateRoutesRefuseAddressesOutsideTheSubnet() {
		ResponseEntity<Map> companies = rest.getForEntity(TestApp.base + "/private/companies", Map.class);
		assertEquals(HttpStatus.FORBIDDEN, companies.getStatusCode());
		assertEquals("Access denied: IP address not authorized.", companies.getBody().get("error"));
	}

	@Test
	public void privateRoutesRefuseAddressesOutsideANarrowSubnet() {
		AppInitConfigRepository configs = TestApp.bean(AppInitConfigRepository.class);
		// The subnet is stored in the first AppInitConfig document, and its value is kept here so
		// it can be restored.
		AppInitConfig config = configs.findAll().get(0);
		String subnet = config.getPrivateSubnet();
		config.setPrivateSubnet("127.0.0.2/31");
		configs.save(config);
		try {
			ResponseEntity<Map> companies = rest.getForEntity(TestApp.base + "/private/companies", Map.class);
			assertEquals(HttpStatus.FORBIDDEN, companies.getStatusCode());
		} finally {
			config.setPrivateSubnet(subnet);
			configs.save(config);
		}
	}
}
