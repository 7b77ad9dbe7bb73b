/*
 * Drives a release train's PI board through the app's REST routes with one signed-in company
 * admin. start creates a train and a board with two teams and one sprint, then reads back the ids
 * the tests need. Those static ids and the one client are shared, so start must run first. Each
 * test makes its own items, so the tests don't depend on each other's order.
 */
package com.bradevan.safe.releasetrain;

import static com.bradevan.safe.releasetrain.ReleaseTrainTest.id;
import static com.bradevan.safe.releasetrain.ReleaseTrainTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/** Items on a release train's PI board: added, moved from one team to another, linked, a story deleted; a solution board over the PI. */
public class PiBoardTest {

	/**
	 * One client for all tests; it is signed in once in start, and every later call reuses that
	 * sign-in.
	 */
	private static RestTemplate rest;
	private static String sessionId;
	/**
	 * Top-level id of the board-create answer; items join the board by it, and /kb/board and
	 * /kb/items are read by it.
	 */
	private static String boardId;
	/**
	 * First and second team as the board read-back lists them; the move test only needs the two to
	 * differ.
	 */
	private static String teamA;
	private static String teamB;
	/**
	 * The single sprint container; every placement uses it, so a move changes only the team.
	 */
	private static String sprint;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void start() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("rt-board@example.com", "Secret#123");
		rest = TestApp.client();
		TestApp.signIn(rest, "rt-board@example.com", "Secret#123");
		// The user-info answer is ignored; the call is made right after sign-in, before any other
		// plan route.
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map<String, Object> meta = rest.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		// The first workflow the ALM metadata lists serves for both items and sub-items.
		String workflow = (String) ((List<Map<String, Object>>) meta.get("workFlow")).get(0).get("id");
		String trainId = id(post(rest, "/admin/save/workspace", Map.of("title", "Harbour train", "level", 0)), "workSpace");
		Map<String, Object> board = post(rest, "/plan/create/session", Map.of("title", "Harbour PI 1", "workSpaceId", trainId,
				"itemWorkFlowId", workflow, "subItemWorkFlowId", workflow,
				"teams", List.of(Map.of("title", "Cranes"), Map.of("title", "Berths")),
				"containers", List.of(Map.of("title", "Sprint 1"))));
		boardId = (String) board.get("id");
		// The session sits under 'session' in the same answer; its id differs from the board id
		// and is what the solution board attaches.
		sessionId = id(board, "session");
		// The request sent only titles, so the ids given to the teams and the sprint are read back
		// from the saved board.
		Map<String, Object> sessionBoard = (Map<String, Object>) rest.getForObject(TestApp.base + "/kb/board/" + boardId, Map.class).get("sessionBoard");
		List<Map<String, Object>> teams = (List<Map<String, Object>>) sessionBoard.get("teams");
		teamA = (String) teams.get(0).get("id");
		teamB = (String) teams.get(1).get("id");
		sprint = (String) ((List<Map<String, Object>>) sessionBoard.get("containers")).get(0).get("id");
	}

	private static String newItem(String title) {
		return id(post(rest, "/kb/saveItem", Map.of("title", title, "type", "Feature", "sessionBoards", List.of(Map.of("id", boardId)))), "item");
	}

	/**
	 * Places an item in a team and the shared sprint; with removeTC, the placement with that id is
	 * dropped in the same call, which turns it into a move.
	 */
	private static Map<String, Object> placeInTeam(String itemId, String teamId, Map<String, Object> removeTC) {
		// addTC travels as a JSON string rather than a nested object, so Gson encodes it first.
		String addTC = new Gson().toJson(Map.of("team", Map.of("id", teamId), "container", Map.of("id", sprint)));
		// Map.of rejects null values, so a missing removeTC needs a map without that key.
		Map<String, Object> body = removeTC == null ? Map.of("itemId", itemId, "addTC", addTC)
				: Map.of("itemId", itemId, "addTC", addTC, "removeTC", removeTC);
		return post(rest, "/kb/updateItemTeamContainer", body);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void itemMovesFromOneTeamToAnother() {
		String itemId = newItem("Crane scheduling");
		String firstPlace = id(placeInTeam(itemId, teamA, null), "teamContainer");
		Map<String, Object> item = (Map<String, Object>) placeInTeam(itemId, teamB, Map.of("id", firstPlace)).get("item");
		List<Map<String, Object>> places = (List<Map<String, Object>>) item.get("teamContainers");
		// Exactly one placement, in team B: the one in team A is gone, not kept beside it.
		assertEquals(1, places.size());
		assertEquals(teamB, ((Map<String, Object>) places.get(0).get("team")).get("id"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void storyIsDeletedFromTheBoard() {
		String feature = newItem("Quay lighting");
		String kept = id(post(rest, "/kb/saveItem", Map.of("title", "Lamp posts", "type", "UserStory", "parent", Map.of("id", feature),
				"sessionBoards", List.of(Map.of("id", boardId)))), "item");
		String deleted = id(post(rest, "/kb/saveItem", Map.of("title", "Floodlights", "type", "UserStory", "parent", Map.of("id", feature),
				"sessionBoards", List.of(Map.of("id", boardId)))), "item");
		// Deleting archives the story: the answer's item has archive set to true.
		Map<String, Object> answer = post(rest, "/kb/deleteItem", Map.of("id", deleted, "type", "UserStory"));
		assertEquals(true, answer.get("success"));
		assertEquals(true, ((Map<String, Object>) answer.get("item")).get("archive"));
		List<Map<String, Object>> items = (List<Map<String, Object>>) rest.getForObject(TestApp.base + "/kb/items/" + boardId, Map.class).get("items");
		Map<String, Object> onBoard = items.stream().filter(i -> feature.equals(i.get("id"))).findFirst().get();
		// Compared as a list of ids, so the archived story still being listed under the feature
		// would fail.
		assertEquals(List.of(kept), ((List<Map<String, Object>>) onBoard.get("subItems")).stream().map(i -> i.get("id")).toList());
	}

	@Test
	public void twoItemsAreLinked() {
		String source = newItem("Berth booking");
		String target = newItem("Berth sensors");
		// The links route takes the item as a JSON string, with the new link in itemLinks naming
		// the board and both features.
		String item = new Gson().toJson(Map.of("id", source, "itemLinks", List.of(Map.of("type", "Dependency", "status", "Open",
				"sessionBoardId", boardId, "sourceFeatureId", source, "targetFeatureId", target))));
		List<?> links = rest.postForObject(TestApp.base + "/kb/save/links", Map.of("item", item), List.class);
		assertEquals(1, links.size());
		assertEquals(target, ((Map<?, ?>) links.get(0)).get("targetFeatureId"));
	}

	@Test
	public void solutionBoardOverThePi() {
		Map<String, Object> saved = post(rest, "/solution/board/save", Map.of("title", "Harbour solution",
				"piBoards", List.of(Map.of("sessionId", sessionId)), "piSessions", List.of(sessionId)));
		assertEquals("success", saved.get("status"));
		List<?> sessions = (List<?>) rest.getForObject(TestApp.base + "/solution/sessions/" + id(saved, "board"), Map.class).get("sessions");
		assertEquals(sessionId, ((Map<?, ?>) sessions.get(0)).get("id"));
		assertTrue(post(rest, "/solutionarea/getSolutionBoards", Map.of()).toString().contains("Harbour solution"));
		// With no PI board the save still answers 200, but it carries a reason instead of a saved
		// board.
		assertEquals("No Pi board attached.", post(rest, "/solution/board/save", Map.of("title", "Empty solution")).get("reason"));
	}
}
