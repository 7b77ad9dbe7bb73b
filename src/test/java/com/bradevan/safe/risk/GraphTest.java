/*
 * Exercises the graph board endpoints over HTTP as one signed-in company admin, with fresh
 * unsigned clients playing anonymous share viewers. The class setup runs once and builds a shared
 * fixture: a board holding nodes n1 and n2 and one Arrow link between them. Several tests read
 * that board back and count its nodes and links, so no test may change its contents. tenant and
 * companyId come from the admin's first company and feed the raw repository call, the share
 * parameters and the expected private channel name. A PusherStandIn listening on port 8904 holds
 * the key and secret that the signature test recomputes, and records the events that
 * pushReachesPusher inspects.
 */
package com.bradevan.safe.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.GraphRepository;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

import stubs.PusherStandIn;

/**
 * A /graphx board with two nodes and a link between them, read back by its user and through its public share;
 * its live updates: the company channel's Pusher sign-off (for a share's viewer, only the sharing company's) and a push reaching the Pusher stand-in (pusher.* settings).
 */
public class GraphTest {

	/**
	 * One client shared by every test; it is signed in once in start, so each test acts as the
	 * same admin and every board it creates belongs to that user.
	 */
	private static RestTemplate rest;
	/**
	 * Id of the fixture board: boardHoldsNodesAndLink expects two nodes and one link on it, and
	 * two other tests expect exactly one link.
	 */
	private static String boardId;
	private static String tenant;
	private static String companyId;

	@BeforeClass
	public static void start() throws Exception {
		// The app must be running before TestApp.bean, TestApp.base or any client call can be
		// used.
		TestApp.start();
		new PusherStandIn("local-key", "local-secret").start(8904);
		User user = TestApp.newCompanyAdmin("graph@example.com", "Secret#123");
		tenant = user.getTenant();
		// The private channel that is signed and pushed to is named "private-" + companyId.
		companyId = user.getUserCompanies().get(0).getCompany().getId();
		rest = TestApp.client();
		TestApp.signIn(rest, "graph@example.com", "Secret#123");
		// The create answer nests the new board under "board", and its id is read from there.
		Map created = rest.postForObject(TestApp.base + "/graphx/board/create", Map.of("title", "Harbour map", "description", "", "context", Map.of()), Map.class);
		boardId = (String) ((Map) created.get("board")).get("id");
		// Node keys are strings chosen by the client, and the link below refers to nodes through
		// these keys in from and to.
		rest.postForObject(TestApp.base + "/graphx/node/create/" + boardId, List.of(
				Map.of("key", "n1", "boardId", boardId, "category", "ITEM", "text", "Quay wall"),
				Map.of("key", "n2", "boardId", boardId, "category", "ITEM", "text", "Crane rails")), Map.class);
		// The link is sent with key -1. The other-board test reuses the same key to show that
		// deleting is scoped by board.
		rest.postForObject(TestApp.base + "/graphx/link/create/" + boardId, List.of(
				Map.of("key", -1, "boardId", boardId, "from", "n1", "to", "n2", "category", "Arrow")), Map.class);
	}

	@Test
	public void deletingALinkLeavesTheSameKeyOnOtherBoards() {
		// A second board gets a link with the same key -1. Deleting key -1 on that board must
		// empty its links and leave the fixture board's single link in place.
		Map other = rest.postForObject(TestApp.base + "/graphx/board/create", Map.of("title", "Dry dock", "description", "", "context", Map.of()), Map.class);
		String otherId = (String) ((Map) other.get("board")).get("id");
		rest.postForObject(TestApp.base + "/graphx/link/create/" + otherId, List.of(
				Map.of("key", -1, "boardId", otherId, "from", "n1", "to", "n2", "category", "Arrow")), Map.class);
		rest.exchange(TestApp.base + "/graphx/delete/link/" + otherId, HttpMethod.DELETE, new HttpEntity<>(List.of(Map.of("key", -1))), Map.class);
		assertEquals(0, ((List) rest.getForObject(TestApp.base + "/graphx/boardData/" + otherId + "/x", Map.class).get("links")).size());
		assertEquals(1, ((List) rest.getForObject(TestApp.base + "/graphx/boardData/" + boardId + "/x", Map.class).get("links")).size());
	}

	@Test
	public void boardIsFoundByItsId() {
		// The repository is called directly, bypassing HTTP, so only storage and lookup by id and
		// tenant are checked.
		GraphRepository boards = TestApp.bean(GraphRepository.class);
		ObjectId id = new ObjectId();
		// saveBoard takes a single-quoted JSON string whose _id is given as an extended-JSON $oid.
		// This lets findBoardById look the board up by the same hex string within the tenant.
		boards.saveBoard("{ '_id' : { '$oid' : '" + id + "' }, 'title' : 'Pier plan', 'tenant' : '" + tenant + "' }");
		assertEquals("Pier plan", boards.findBoardById(id.toString(), tenant).get("title"));
	}

	@Test
	public void boardHoldsNodesAndLink() {
		Map data = rest.getForObject(TestApp.base + "/graphx/boardData/" + boardId + "/x", Map.class);
		assertEquals(2, ((List) data.get("nodes")).size());
		Map link = (Map) ((List) data.get("links")).get(0);
		assertEquals(List.of("n1", "n2"), List.of(link.get("from"), link.get("to")));
		// The fixture board is expected to report version 2 once start has created it and added
		// its nodes and link.
		assertEquals(2, data.get("version"));
	}

	@Test
	public void boardInAMissingFolderIsReportedAsFailed() {
		// The create call names a folderId that the test expects to be absent. postForEntity is
		// used so the 500 status can be read, which relies on TestApp.client() returning error
		// statuses instead of throwing.
		ResponseEntity<Map> created = rest.postForEntity(TestApp.base + "/graphx/board/create",
				Map.of("title", "Dock plan", "description", "", "context", Map.of(), "folderId", "000000000000000000000000"), Map.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, created.getStatusCode());
	}

	@Test
	public void copyOutsideAnySessionSolutionOrWorkspaceKeepsTheBoardsType() {
		rest.postForObject(TestApp.base + "/graphx/board/create", Map.of("title", "Tide table", "description", "", "context", Map.of(),
				"type", "Retro", "defaultOrigin", "session"), Map.class);
		// The copy is made of the fixture board, with no session, solution or workspace in the
		// request. Its collaborationType is expected to stay null, whatever type the board created
		// just before it has.
		Map copy = rest.postForObject(TestApp.base + "/graphx/board/duplicate", Map.of("boardIdToBeCopied", boardId, "title", "Harbour map copy"), Map.class);
		assertEquals(null, ((Map) copy.get("board")).get("collaborationType"));
	}

	@Test
	public void publicShareShowsTheBoardOnlyWithItsToken() {
		// params is a JSON string nested inside the JSON body, naming the board and tenant to
		// share.
		Map share = rest.postForObject(TestApp.base + "/graphx/createShareUrl/" + boardId,
				Map.of("params", "{\"boardId\":\"" + boardId + "\",\"tenant\":\"" + tenant + "\"}"), Map.class);
		// The token is whatever follows the first "token=" in the returned url.
		String token = ((String) share.get("url")).split("token=")[1];
		// A client that was never signed in, so only the token can grant access.
		RestTemplate anonymous = TestApp.client();
		String path = TestApp.base + "/graphx/public_share/boardData/" + tenant + "/" + boardId + "?token=";
		Map data = anonymous.getForObject(path + token, Map.class);
		assertEquals(1, ((List) data.get("links")).size());
		// A wrong token gets a 302 redirect rather than the board data.
		assertEquals(HttpStatus.FOUND, anonymous.getForEntity(path + "wrong", String.class).getStatusCode());
	}

	@Test
	public void sharingGoesOnPastAnExistingCollaborator() {
		// The second admin is registered first so that its email resolves to a user.
		TestApp.newCompanyAdmin("graph-mate@example.com", "Secret#123");
		Map created = rest.postForObject(TestApp.base + "/graphx/board/create", Map.of("title", "Berth plan", "description", "", "context", Map.of()), Map.class);
		// The owner's own address comes first in the list. Expecting two collaborators shows that
		// meeting an existing collaborator does not stop the second address from being added.
		Map shared = rest.postForObject(TestApp.base + "/graphx/board/permission", Map.of("boardId", ((Map) created.get("board")).get("id"),
				"emails", List.of("graph@example.com", "graph-mate@example.com"), "right", "2"), Map.class);
		assertEquals(2, ((List) ((Map) shared.get("board")).get("collaborators")).size());
	}

	@Test
	public void pusherSignsOnlyTheCompanyChannel() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("local-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// The expected Pusher private-channel signature is HMAC-SHA256 of "socket_id:channel",
		// here "1234.5678:private-" + companyId, keyed with "local-secret" and written as
		// lowercase hex.
		String signature = HexFormat.of().formatHex(mac.doFinal(("1234.5678:private-" + companyId).getBytes(StandardCharsets.UTF_8)));
		// The server must answer with exactly {"auth":"local-key:<hex>"}, the key, a colon and the
		// signature.
		assertEquals("{\"auth\":\"local-key:" + signature + "\"}", pusherAuth("private-" + companyId).getBody());
		// A channel other than the admin's company channel gets no body at all.
		assertEquals(null, pusherAuth("private-other").getBody());
	}

	@Test
	public void sharedBoardViewerIsSignedOnlyIntoTheSharingCompanysChannel() {
		// A separate board is shared here, so the fixture board's share tests are unaffected.
		Map created = rest.postForObject(TestApp.base + "/graphx/board/create", Map.of("title", "Slipway", "description", "", "context", Map.of()), Map.class);
		String sharedId = (String) ((Map) created.get("board")).get("id");
		// Unlike the earlier share, params also carries companyId, which ties the token to the
		// sharing company.
		Map share = rest.postForObject(TestApp.base + "/graphx/createShareUrl/" + sharedId, Map.of("params",
				"{\"boardId\":\"" + sharedId + "\",\"tenant\":\"" + tenant + "\",\"companyId\":\"" + companyId + "\"}"), Map.class);
		String token = ((String) share.get("url")).split("token=")[1];
		// A real company id that is not the sharing company's, so the refusal below is about
		// ownership rather than an unknown id.
		String otherCompanyId = TestApp.newCompanyAdmin("graph-other@example.com", "Secret#123").getUserCompanies().get(0).getCompany().getId();
		// Only the prefix of the auth body is checked; the signature itself is verified in
		// pusherSignsOnlyTheCompanyChannel.
		assertTrue(publicPusherAuth(companyId, token).getBody().startsWith("{\"auth\":\"local-key:"));
		assertEquals(null, publicPusherAuth(otherCompanyId, token).getBody());
	}

	/**
	 * Posts the Pusher auth form from a fresh, unsigned client. The company id appears both in the
	 * path and in the channel name, and the share token goes in the query.
	 */
	private static ResponseEntity<String> publicPusherAuth(String company, String token) {
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("socket_id", "1234.5678");
		form.add("channel_name", "private-" + company);
		return TestApp.client().postForEntity(TestApp.base + "/graphx/public_share/pusher/auth/" + company + "?token=" + token, form, String.class);
	}

	/**
	 * Posts as the signed-in admin. RestTemplate sends a MultiValueMap body as an
	 * application/x-www-form-urlencoded form, which is the shape Pusher clients use.
	 */
	private static ResponseEntity<String> pusherAuth(String channel) {
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("socket_id", "1234.5678");
		form.add("channel_name", channel);
		return rest.postForEntity(TestApp.base + "/graphx/pusher/auth", form, String.class);
	}

	@Test
	public void pushReachesPusher() {
		rest.postForEntity(TestApp.base + "/push/stream", Map.of("event_type", "graph-update", "boardId", boardId), String.class);
		// The last recorded event is read, so the push must have reached PusherStandIn before
		// postForEntity returns, with no other push recorded after it.
		Map<String, String> event = PusherStandIn.events.get(PusherStandIn.events.size() - 1);
		assertEquals("private-" + companyId, event.get("channel"));
		assertEquals("graph-update", event.get("name"));
		assertTrue(event.get("data").contains(boardId));
	}
}
