/*
 * Checks release-train routes as the signed-in admin of a new company: creating workspaces and
 * trains, listing them by level, saving and searching train backlog items, finding an item by key,
 * withholding a train from a user without access, and the answers to an unknown train id. start()
 * signs in once and keeps the company's tenant so a test can write entities straight into MongoDB
 * under that company. post() both sends and asserts HTTP 200, so every call through it fails the
 * test on any other status, and error cases are read from the answer body instead.
 */
package com.bradevan.safe.releasetrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.BacklogItem;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Workspaces and release trains: created, listed by level, items added to a train, an unknown train id. */
public class ReleaseTrainTest {

	private static RestTemplate rest;
	/**
	 * Tenant of the class's company, stamped on entities saved directly so the routes find them.
	 */
	private static String tenant;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		tenant = TestApp.newCompanyAdmin("rt-train@example.com", "Secret#123").getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "rt-train@example.com", "Secret#123");
		// First signed-in request; its answer is not checked.
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> post(RestTemplate rest, String path, Object body) {
		ResponseEntity<Map> answer = rest.postForEntity(TestApp.base + path, body, Map.class);
		// The path is the failure message, so a non-200 answer names the route that gave it.
		assertEquals(path, HttpStatus.OK, answer.getStatusCode());
		return answer.getBody();
	}

	@SuppressWarnings("unchecked")
	static String id(Map<String, Object> answer, String key) {
		// The entry under key must be a map, or the cast throws ClassCastException.
		return (String) ((Map<String, Object>) answer.get(key)).get("id");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void createsWorkspaceAndReleaseTrainListedByLevel() {
		post(rest, "/admin/save/workspace", Map.of("title", "Harbour workspace"));
		// Only this second workspace has level 0; the first has none, so the list should hold just
		// the train.
		String trainId = id(post(rest, "/admin/save/workspace", Map.of("title", "Harbour train", "level", 0)), "workSpace");
		List<Map<String, Object>> trains = (List<Map<String, Object>>) post(rest, "/releasetrain/release-trains", Map.of("level", 0))
				.get("releaseTrains");
		assertEquals(1, trains.size());
		assertEquals(trainId, trains.get(0).get("id"));
		// The train is then read by id, both in the path and in the body.
		Map<String, Object> train = post(rest, "/releasetrain/" + trainId, Map.of("id", trainId));
		assertEquals("Harbour train", ((Map<String, Object>) train.get("releaseTrain")).get("title"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void addsItemsToTrainBacklog() {
		String trainId = id(post(rest, "/admin/save/workspace", Map.of("title", "Dock train")), "workSpace");
		Map<String, Object> train = Map.of("id", trainId, "title", "Dock train");
		// backlogLevel is sent as the string "1" in both saves and in the search.
		post(rest, "/releasetrain/item/save", Map.of("releaseTrain", train, "backlogLevel", "1", "item", Map.of("title", "Crane upgrade")));
		post(rest, "/releasetrain/item/save", Map.of("releaseTrain", train, "backlogLevel", "1", "item", Map.of("title", "Crane audit")));
		// The search text "crane" is lower case while both titles start with "Crane", so both
		// matching means the search ignores case.
		List<Map<String, Object>> found = (List<Map<String, Object>>) post(rest, "/releasetrain/backlog/search",
				Map.of("releaseTrainId", trainId, "backlogLevel", "1", "searchText", "crane")).get("items");
		assertEquals(2, found.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void itemWithoutTrainFoundByKey() {
		BacklogItem item = new BacklogItem();
		item.setTitle("Loose bollard");
		item.setKendisKey("LB-1");
		item.setTenant(tenant);
		// The item is saved with no release train, straight through MongoTemplate.
		TestApp.bean(MongoTemplate.class).save(item);
		// It is looked up as "lb-1" though stored as "LB-1", so the key match must ignore case.
		Map<String, Object> answer = post(rest, "/releasetrain/item/details", Map.of("itemKey", "lb-1"));
		assertEquals("Loose bollard", ((Map<String, Object>) answer.get("backlogItem")).get("title"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void workspaceKeyAloneGivesAnOrdinaryUserNoWorkspace() {
		// The first type that fetchTypes answers is used for the new train.
		Object type = ((List<Object>) post(rest, "/releasetrain/release-trains", Map.of("fetchTypes", true)).get("releaseTrainTypes")).get(0);
		Map<String, Object> quay = (Map<String, Object>) post(rest, "/admin/save/workspace", Map.of("title", "Quay train", "type", type)).get("workSpace");
		// The user is created without any access roles.
		post(rest, "/admin/save/user", Map.of("email", "rt-crew@example.com", "password", "Secret#123"));
		RestTemplate crew = TestApp.client();
		TestApp.signIn(crew, "rt-crew@example.com", "Secret#123");
		// Naming the train's workspace key must not be enough to list the train for this user.
		List<Map<String, Object>> trains = (List<Map<String, Object>>) post(crew, "/releasetrain/release-trains", Map.of("workSpaceKeys", List.of(quay.get("key"))))
				.get("releaseTrains");
		assertTrue(String.valueOf(trains), trains.isEmpty());
	}

	@Test
	public void unknownTrainIdIsAnError() {
		Map<String, Object> answer = post(rest, "/releasetrain/fetch-backlog-items-settings",
				Map.of("releaseTrainId", "0123456789abcdef01234567", "hierarchyLevelId", "level-1"));
		assertEquals("Workspace not found.", answer.get("error"));
		// post() has already checked the status is 200, so an unknown train answers OK with an
		// empty body.
		assertTrue(post(rest, "/releasetrain/0123456789abcdef01234567", Map.of("id", "0123456789abcdef01234567")).isEmpty());
	}
}
