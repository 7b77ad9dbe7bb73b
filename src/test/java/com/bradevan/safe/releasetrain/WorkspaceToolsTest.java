/*
 * Covers a workspace's tool routes: link groups and their links, ordering links by rank, moving a
 * link to a group that doesn't exist, collaboration types, participants and updates, and Kanban
 * boards. start saves a workspace type and then a workspace of that type, and keeps the
 * workspace's key and id. Group, link and collaboration routes address the workspace by its key,
 * while the Kanban, item and entity routes use its id as the train id. Each test makes its own
 * groups, boards or items.
 */
package com.bradevan.safe.releasetrain;

import static com.bradevan.safe.releasetrain.ReleaseTrainTest.id;
import static com.bradevan.safe.releasetrain.ReleaseTrainTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.utils.LexoRankUtil;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

/** A workspace's link groups, collaboration types, participants and updates, and its Kanban boards. */
public class WorkspaceToolsTest {

	private static RestTemplate rest;
	/**
	 * The admin's user id; it is sent to add a participant and expected back as that participant's
	 * id.
	 */
	private static String userId;
	/**
	 * Key from the workspace-save answer; the group and collaboration-type routes take this rather
	 * than the id.
	 */
	private static String workspaceKey;
	/**
	 * Id of the same workspace, passed as the train id to the item, Kanban and entity routes.
	 */
	private static String trainId;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void start() throws Exception {
		TestApp.start();
		userId = TestApp.newCompanyAdmin("rt-tools@example.com", "Secret#123").getId();
		rest = TestApp.client();
		TestApp.signIn(rest, "rt-tools@example.com", "Secret#123");
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		// The saved type comes back under 'response', and that same map is sent as the workspace's
		// type.
		Map<String, Object> type = (Map<String, Object>) post(rest, "/admin/save/workspacestype", Map.of("title", "Programme", "prefix", "HP"))
				.get("response");
		Map<String, Object> saved = (Map<String, Object>) post(rest, "/admin/save/workspace", Map.of("title", "Harbour programme", "type", type))
				.get("workSpace");
		workspaceKey = (String) saved.get("key");
		trainId = (String) saved.get("id");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void linkGroupHoldsItsLinks() {
		String groupId = id(post(rest, "/workspace/group/create", Map.of("title", "Docs", "originWorkSpace", workspaceKey, "type", "SHARED")), "group");
		post(rest, "/workspace/link/create/" + groupId, Map.of("title", "Berth plan", "url", "https://example.com/berths"));
		// The read-back groups come in lists by type; a SHARED group is found under 'shared'.
		Map<String, Object> groups = (Map<String, Object>) rest.getForObject(TestApp.base + "/workspace/group/get/" + workspaceKey, Map.class).get("groups");
		List<Map<String, Object>> links = (List<Map<String, Object>>) ((List<Map<String, Object>>) groups.get("shared")).get(0).get("links");
		assertEquals("Berth plan", links.get(0).get("title"));
	}

	/**
	 * The timeout makes a rank computation that never returns fail after 30 seconds instead of
	 * stalling the run.
	 */
	@Test(timeout = 30000)
	@SuppressWarnings("unchecked")
	public void linkMovesBeforeTheFirstRankedLink() {
		String groupId = id(post(rest, "/workspace/group/create", Map.of("title", "Charts", "originWorkSpace", workspaceKey, "type", "PERSONAL")), "group");
		String first = id(post(rest, "/workspace/link/create/" + groupId, Map.of("title", "Tide chart", "url", "https://example.com/tides")), "link");
		String second = id(post(rest, "/workspace/link/create/" + groupId, Map.of("title", "Pilot chart", "url", "https://example.com/pilots")), "link");
		String path = "/workspace/link/update-sequence/" + groupId;
		// A move with no neighbour gives the link a rank; the answer maps link ids to rank strings
		// under 'sequences'.
		String firstRank = ((Map<String, String>) post(rest, path, Map.of("movedLinkId", first)).get("sequences")).get(first);
		// Moving the second link with nextLinkId set to the first must give it a rank that sorts
		// before the first.
		String secondRank = ((Map<String, String>) post(rest, path, Map.of("movedLinkId", second, "nextLinkId", first)).get("sequences")).get(second);
		// Ranks are strings compared lexically, so 'before' means compareTo below zero.
		assertTrue(secondRank + " before " + firstRank, secondRank.compareTo(firstRank) < 0);
		// A direct check on the rank utility: the rank between 'aaa' and 'aaab' must sort below
		// the upper bound 'aaab'.
		assertTrue(LexoRankUtil.generateLexoRankBetween("aaa", "aaab").compareTo("aaab") < 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void linkMovedToUnknownGroupStaysInItsGroup() {
		String groupId = id(post(rest, "/workspace/group/create", Map.of("title", "Charts", "originWorkSpace", workspaceKey, "type", "SHARED")), "group");
		String linkId = id(post(rest, "/workspace/link/create/" + groupId, Map.of("title", "Tide table", "url", "https://example.com/tides")), "link");
		// No saved group has the target id: the move answers 200 with success false.
		assertEquals(false, post(rest, "/workspace/link/move/" + groupId + "/0123456789abcdef01234567", Map.of("linkId", linkId)).get("success"));
		Map<String, Object> groups = (Map<String, Object>) rest.getForObject(TestApp.base + "/workspace/group/get/" + workspaceKey, Map.class).get("groups");
		// The group is picked by id because another test also makes a shared group in this
		// workspace.
		Map<String, Object> group = ((List<Map<String, Object>>) groups.get("shared")).stream().filter(g -> groupId.equals(g.get("id"))).findFirst().get();
		// After the failed move the link is still first in its own group.
		assertEquals(linkId, ((List<Map<String, Object>>) group.get("links")).get(0).get("id"));
	}

	@Test
	public void collaborationTypeOfWorkspace() {
		// The type is bound to the workspace through context 'workspace', with the workspace key
		// as id.
		post(rest, "/collaboration-type/create", Map.of("title", "Quay guild", "context", "workspace", "id", workspaceKey));
		List<?> types = (List<?>) post(rest, "/collaboration-type/context/" + workspaceKey, Map.of("context", "workspace")).get("type");
		assertEquals("Quay guild", ((Map<?, ?>) types.get(0)).get("title"));
	}

	@Test
	public void participantsAndUpdatesOfAnEntity() {
		// The path names the entity type BacklogItem and the train id; the participants and
		// updates routes hang off it.
		String owner = "/entity-collab/BacklogItem/" + trainId;
		List<?> participants = rest.postForObject(TestApp.base + owner + "/participants", Map.of("userId", userId), List.class);
		assertEquals(userId, ((Map<?, ?>) participants.get(0)).get("id"));
		// A body without userId answers 400; postForEntity is used here because the post helper
		// asserts 200.
		assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity(TestApp.base + owner + "/participants", Map.of(), Map.class).getStatusCode());
		post(rest, owner + "/updates", Map.of("title", "Week 1", "body", "On track"));
		assertEquals("On track", ((Map<?, ?>) rest.getForObject(TestApp.base + owner + "/updates", List.class).get(0)).get("body"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void kanbanBoardOfTrainRecordsItemMove() {
		// A Kanban board saved for the train; its first lane is the target of the move.
		String boardId = id(post(rest, "/releasetrain/kanban/save", Map.of("name", "Quay flow", "workSpace", Map.of("id", trainId))), "board");
		String laneId = (String) ((List<Map<String, Object>>) rest.getForObject(TestApp.base + "/releasetrain/kanban/" + boardId, Map.class)
				.get("lanes")).get(0).get("id");
		String itemId = id(post(rest, "/releasetrain/item/save", Map.of("releaseTrain", Map.of("id", trainId, "title", "Harbour programme"),
				"backlogLevel", "1", "item", Map.of("title", "Quay lights"))), "item");
		// Moves the item into that lane at sequence 1.0; the board then records the move as
		// activity.
		post(rest, "/releasetrain/item/move", Map.of("itemId", itemId, "boardId", boardId, "newLaneId", laneId, "sequence", 1.0,
				"releaseTrainId", trainId));
		List<Map<String, Object>> activity = rest.getForObject(TestApp.base + "/kanban/" + boardId + "/activity", List.class);
		// The move appears as the board's first activity entry, with type KANBAN_ITEM_MOVED.
		assertEquals("KANBAN_ITEM_MOVED", activity.get(0).get("kanbanEventType"));
		List<?> boards = (List<?>) post(rest, "/kanban/" + trainId + "/boards-view", Map.of()).get("kanbanUngroupedBoards");
		assertEquals(1, boards.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void kanbanMoveOntoParentMakesItAChild() {
		String boardId = id(post(rest, "/releasetrain/kanban/save", Map.of("name", "Berth flow", "workSpace", Map.of("id", trainId))), "board");
		Map<String, Object> train = Map.of("id", trainId, "title", "Harbour programme");
		// The parent is kept as a whole map: its id is the move target, and its kendisKey finds it
		// again later.
		Map<String, Object> parent = (Map<String, Object>) post(rest, "/releasetrain/item/save", Map.of("releaseTrain", train, "backlogLevel", "1",
				"item", Map.of("title", "Berth 4"))).get("item");
		String itemId = id(post(rest, "/releasetrain/item/save", Map.of("releaseTrain", train, "backlogLevel", "1", "item", Map.of("title", "Fenders"))), "item");
		// No lane is given; groupType 'parent' with groupId set to the parent's id drops the item
		// onto that item and makes it a child.
		post(rest, "/releasetrain/item/move", Map.of("itemId", itemId, "boardId", boardId, "releaseTrainId", trainId, "groupType", "parent",
				"groupId", parent.get("id")));
		Map<String, Object> found = (Map<String, Object>) post(rest, "/releasetrain/item/details", Map.of("itemKey", parent.get("kendisKey"),
				"releaseTrainId", trainId)).get("backlogItem");
		// The parent's childRelationMap holds its lists of children keyed by train id.
		List<Map<String, Object>> children = (List<Map<String, Object>>) ((Map<String, Object>) found.get("childRelationMap")).get(trainId);
		// A child's customId ends with trainId, '_', itemId; for train t and item i it ends in
		// 't_i'.
		assertTrue((String) children.get(0).get("customId"), ((String) children.get(0).get("customId")).endsWith(trainId + "_" + itemId));
	}
}
