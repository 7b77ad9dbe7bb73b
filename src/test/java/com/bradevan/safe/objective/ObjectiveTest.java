/*
 * Exercises the objective routes over HTTP on one board set up once in start: a signed-in company
 * admin, a PI session and board saved straight through the repositories, and an import of two
 * objectives with one key result each. The client, session id and board id are shared, so the
 * business-value update and the new group change the board that every test reads. groups and
 * objective reread the board listing on each call, so every lookup sees the latest saved state.
 */
package com.bradevan.safe.objective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Objectives with key results imported into a board, listed, their business value updated; groups, themes (custom views), an unknown objective id. */
public class ObjectiveTest {

	private static RestTemplate rest;
	private static String sessionId;
	private static String boardId;
	private static Map imported;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		String tenant = TestApp.newCompanyAdmin("obj-owner@example.com", "Secret#123").getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "obj-owner@example.com", "Secret#123");
		// Same sign-in steps as PiPlanningTest.signedInAdmin, but the userInfo reply is neither
		// kept nor checked.
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		// the board (a PI session and its board) as the PI screens store it
		Session session = new Session();
		session.setTitle("Harbour PI 1");
		session.setTenant(tenant);
		// The saved session is kept so its generated id can be read, and it must exist before the
		// board points to it.
		session = TestApp.bean(SessionRepository.class).save(session);
		SessionBoard board = new SessionBoard();
		board.setSession(session);
		board.setTenant(tenant);
		board = TestApp.bean(SessionBoardRepository.class).save(board);
		sessionId = session.getId();
		boardId = board.getId();
		// Rows that name a Parent Objective by its title become key results under that objective
		// and the others become objectives, so the reply should count 2 objectives and 2 key
		// results with no groups.
		imported = rest.postForObject(TestApp.base + "/objective/import-theme", Map.of("sessionBoardId", boardId,
				"importType", "objectives-and-krs", "rows", List.of(Map.of("Title", "Faster unloading"), Map.of("Title", "Safer berths"),
						Map.of("Title", "Cranes unload 30 boxes an hour", "Parent Objective", "Faster unloading"),
						Map.of("Title", "No berth incidents", "Parent Objective", "Safer berths"))), Map.class);
	}

	/** The board's objective groups, each with its objectives and their key results. */
	private static List<Map> groups() {
		return (List<Map>) rest.getForObject(TestApp.base + "/objective/get-objective-groups-list-by-session-id/" + sessionId + "/r1/" + boardId,
				Map.class).get("objectiveGroups");
	}

	/**
	 * Returns the first objective with that title across all groups, or null when none matches;
	 * title must not be null.
	 */
	private static Map objective(String title) {
		for (Map group : groups()) {
			for (Map objective : (List<Map>) group.get("baseItemList")) {
				if (title.equals(objective.get("title"))) {
					return objective;
				}
			}
		}
		return null;
	}

	@Test
	public void importedObjectivesAreListedWithTheirKeyResults() {
		// Map equality compares every entry, so any extra key in the reply fails the test; the
		// counts come back as Integer and so match the int literals.
		assertEquals(Map.of("success", true, "groupsImported", 0, "objectivesImported", 2, "keyResultsImported", 2), imported);
		List<Map> objectives = (List<Map>) groups().get(0).get("baseItemList");
		List<String> listed = new ArrayList<>();
		for (Map objective : objectives) {
			// Pairs each objective with its first key result only, for example Safer berths > No
			// berth incidents; an objective without key results would throw here.
			listed.add(objective.get("title") + " > " + ((Map) ((List) objective.get("baseItemList")).get(0)).get("title"));
		}
		// containsAll ignores order and any further objectives, and the list itself becomes the
		// failure message.
		assertTrue(listed.toString(), listed.containsAll(List.of("Faster unloading > Cranes unload 30 boxes an hour", "Safer berths > No berth incidents")));
	}

	@Test
	public void businessValueIsUpdated() {
		String key = (String) objective("Safer berths").get("key");
		// The objective's key is sent as the Item ID, with BV Plan 8 and BV Actual 6 given as
		// integers.
		Map answer = rest.postForObject(TestApp.base + "/objective/import-bv-values",
				Map.of("sessionId", sessionId, "rows", List.of(Map.of("Item ID", key, "BV Plan", 8, "BV Actual", 6))), Map.class);
		assertEquals("Successfully updated 1 items", answer.get("message"));
		Map objective = objective("Safer berths");
		// Both values come back as decimals, 8.0 and 6.0.
		assertEquals(8.0, objective.get("bvPlan"));
		assertEquals(6.0, objective.get("bvActual"));
	}

	@Test
	public void businessValueOfAnUnknownKeyIsRefused() {
		Map answer = rest.postForObject(TestApp.base + "/objective/import-bv-values",
				Map.of("sessionId", sessionId, "rows", List.of(Map.of("Item ID", "OBJ-99999", "BV Plan", 3))), Map.class);
		assertEquals(false, answer.get("success"));
		assertEquals("No items found matching the session board and IDs", answer.get("message"));
	}

	@Test
	public void unknownObjectiveIdIsAnError() {
		String unknown = "0123456789abcdef01234567";
		// An unknown id makes the linked-items route answer 500, while get-objective-by-id answers
		// normally with objective set to null; the status is read from the entity, so the client
		// must return error replies rather than throw.
		ResponseEntity<String> linked = rest.getForEntity(TestApp.base + "/objective/fetch-linked-items/" + unknown, String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, linked.getStatusCode());
		Map found = rest.postForObject(TestApp.base + "/objective/get-objective-by-id", Map.of("objectiveId", unknown, "requestId", "r2"), Map.class);
		assertTrue(found.containsKey("objective"));
		assertNull(found.get("objective"));
	}

	@Test
	public void groupIsCreatedInTheBoard() {
		// A group goes through the objective update route with type Objective-Group; metaMap is a
		// JSON string, and the link ties the group to this session, board and team 0.
		Map group = rest.postForObject(TestApp.base + "/objective/update-objective", Map.of("title", "Team Quay", "type", "Objective-Group",
				"metaMap", "{\"sessionId\":\"" + sessionId + "\",\"teamId\":\"0\"}",
				"baseItemLinks", List.of(Map.of("sessionId", sessionId, "sessionBoardId", boardId, "teamId", "0", "type", "Objective-Group"))), Map.class);
		assertEquals("group_objective", ((Map) group.get("itemType")).get("title"));
		assertTrue(groups().stream().anyMatch(g -> "Team Quay".equals(g.get("title"))));
	}

	@Test
	public void themeIsSavedAndListedWithItsDefaults() {
		Map defaults = rest.getForObject(TestApp.base + "/objective/cv/get-workflows", Map.class);
		assertEquals("Not Specified", ((Map) ((List) defaults.get("themeTypes")).get(0)).get("title"));
		assertEquals("Critical", ((Map) ((List) defaults.get("themePriorities")).get(0)).get("title"));
		// A view saved with only a title must then be listed with the same id and title.
		Map view = (Map) rest.postForObject(TestApp.base + "/objective/cv/save", Map.of("title", "Quay expansion"), Map.class).get("view");
		List<Map> views = (List<Map>) rest.postForObject(TestApp.base + "/objective/cv/all", Map.of(), Map.class).get("views");
		assertTrue(views.stream().anyMatch(v -> v.get("id").equals(view.get("id")) && "Quay expansion".equals(v.get("title"))));
	}
}
