/*
 * Drives the running application over HTTP as a signed-in company admin to check PI planning:
 * creating a PI with teams and sprints, growing it, placing items on its board, recording
 * capacity, sharing its journey publicly, PDF exports and error answers. start() boots the app
 * once for the class, signs in a fresh admin and creates one shared PI, whose board several tests
 * read through team() and sprint(). Tests that alter a PI, or need a clean one, create their own
 * with createPi so the shared board keeps exactly two teams and two sprints. Responses are read as
 * raw maps, so id() and the nested casts rely on the JSON shape each route answers with. A few
 * tests reach past HTTP into repositories through TestApp.bean to set up state directly in the
 * store.
 */
package com.bradevan.safe.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** PI planning through the program: a PI with two teams and sprints, items on its board, team capacity, its journey shared publicly, and the unknown-PI error. */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class PiPlanningTest {

	// Client signed in as the class's admin; every test and helper that does not sign in a user of
	// its own posts through it.
	static RestTemplate rest;
	// Body answered when the shared PI was created; its "session", "teams" and "containers"
	// entries are what sessionId(), team(i) and sprint(i) read, in creation order.
	static Map board;

	// Runs once before any test, and the order matters: createPi posts through the client, so the
	// admin must be signed in first.
	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		rest = signedInAdmin("pi-planning@example.com");
		board = createPi(rest, "PI planning", "pi-planning");
	}

	/** An admin of a new company whose default data (workspace, workflows, states) is made at first sign-in. */
	static RestTemplate signedInAdmin(String email) {
		TestApp.newCompanyAdmin(email, "Secret#123");
		RestTemplate client = TestApp.client();
		TestApp.signIn(client, email, "Secret#123");
		// Failing here stops the class early if sign-in did not take, before any test relies on
		// this client.
		assertEquals(HttpStatus.OK, client.getForEntity(TestApp.base + "/plan/userInfo", String.class).getStatusCode());
		return client;
	}

	/** Creates a PI (session and its board) with teams Alpha and Beta and sprints 1 and 2; returns the board. */
	static Map createPi(RestTemplate client, String title, String teamSuffix) {
		// almMeta lists the company's workflows and access roles; the new PI is built from the
		// first of each.
		Map meta = client.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		// Index 0 assumes the fresh company has at least one workflow; with none, get(0) throws
		// before the PI is posted.
		String workFlow = (String) ((Map) ((List) meta.get("workFlow")).get(0)).get("id");
		// The workspace comes from the first access role, so the PI lands in a workspace the admin
		// can reach.
		String workSpace = (String) ((Map) ((Map) ((List) meta.get("accessRoles")).get(0)).get("workSpace")).get("id");
		Map<String, Object> pi = new HashMap<>();
		pi.put("title", title);
		pi.put("almEnabled", false);
		pi.put("workSpaceId", workSpace);
		pi.put("itemWorkFlowId", workFlow);
		pi.put("subItemWorkFlowId", workFlow);
		// The suffix makes each PI's team titles distinct, e.g. "Alpha pi-planning" and "Alpha
		// pi-grows", and createsPiWithTwoTeamsAndSprints matches them by exact title.
		pi.put("teams", Arrays.asList(map("title", "Alpha " + teamSuffix), map("title", "Beta " + teamSuffix)));
		// Sprint dates go as ISO date strings here, while addsTeamAndSprintToThePi sends epoch
		// milliseconds, so both forms get exercised.
		pi.put("containers", Arrays.asList(map("title", "Sprint 1", "sequence", 1, "startDate", "2026-01-05", "endDate", "2026-01-18"),
				map("title", "Sprint 2", "sequence", 2, "startDate", "2026-01-19", "endDate", "2026-02-01")));
		ResponseEntity<Map> created = client.postForEntity(TestApp.base + "/plan/create/session", pi, Map.class);
		assertEquals(HttpStatus.OK, created.getStatusCode());
		// The body is the board itself: its own id plus the nested session, teams and containers.
		return created.getBody();
	}

	// Builds a map from alternating keys and values: map("title", "Sprint 1", "sequence", 1) gives
	// {title=Sprint 1, sequence=1}. An odd argument count throws on the last key, a key that is
	// not a String throws ClassCastException, and a repeated key keeps its later value.
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	// Reads the "id" of an entity answered as a map; anything that is not a map throws
	// ClassCastException, and a map without "id" gives null.
	static String id(Object entity) {
		return (String) ((Map) entity).get("id");
	}

	// A board and its session have different ids: /pi/session and /pijourney routes take the
	// session id, while /pi/board and /pi/items take the board id.
	static String sessionId(Map board) {
		return id(board.get("session"));
	}

	// Team by creation order on the shared board: 0 is Alpha, 1 is Beta.
	static Object team(int i) {
		return ((List) board.get("teams")).get(i);
	}

	// Sprint by creation order on the shared board: 0 is Sprint 1, 1 is Sprint 2.
	static Object sprint(int i) {
		return ((List) board.get("containers")).get(i);
	}

	@Test
	public void createsPiWithTwoTeamsAndSprints() {
		assertEquals(2, ((List) board.get("containers")).size());
		// Teams are read back through the session route rather than from the creation answer, so
		// this checks what was stored.
		ResponseEntity<Map> teams = rest.getForEntity(TestApp.base + "/pi/session/" + sessionId(board) + "/teams", Map.class);
		assertEquals(HttpStatus.OK, teams.getStatusCode());
		List<Map> list = (List<Map>) teams.getBody().get("teams");
		// Compares titles at positions 0 and 1, so the route must answer the teams in creation
		// order.
		assertEquals(Arrays.asList("Alpha pi-planning", "Beta pi-planning"), Arrays.asList(list.get(0).get("title"), list.get(1).get("title")));
	}

	@Test
	public void addsTeamAndSprintToThePi() {
		Map pi = createPi(rest, "PI grows", "pi-grows");
		// The team and sprint go as JSON strings inside the form map, not as nested maps, and
		// metaMap is a JSON string too.
		String team = "{\"title\":\"Gamma pi-grows\"}";
		String sprint = "{\"title\":\"Sprint 3\",\"sequence\":3,\"startDate\":1770249600000,\"endDate\":1771372800000}";
		assertEquals(true, rest.postForObject(TestApp.base + "/pi/team/add", map("team", team, "sessionBoardId", id(pi), "metaMap", "{}"), Map.class).get("success"));
		assertEquals(true, rest.postForObject(TestApp.base + "/pi/container/save", map("container", sprint, "sessionBoardId", id(pi), "metaMap", "{}"), Map.class).get("success"));

		// The board is read again to check that both additions were stored, not just acknowledged.
		Map saved = (Map) rest.getForObject(TestApp.base + "/pi/board/" + id(pi), Map.class).get("sessionBoard");
		assertEquals(3, ((List) saved.get("teams")).size());
		// Index 2 expects the new sprint after the two made at creation.
		assertEquals("Sprint 3", ((Map) ((List) saved.get("containers")).get(2)).get("title"));
	}

	@Test
	public void keepsATimeCapsule() {
		Map capsule = map("label", "Innovation week", "textColor", "#000000", "bgColor", "#ffffff", "startDate", 1771804800000L, "endDate", 1772323200000L);
		String id = id(rest.postForObject(TestApp.base + "/time-capsule/add/timecapsule", capsule, Map.class));
		List<Map> capsules = (List<Map>) rest.getForObject(TestApp.base + "/time-capsule/get-time-capsules", Map.class).get("timeCapsules");
		// anyMatch, because the company's list can also hold capsules saved by other tests.
		assertTrue(capsules.stream().anyMatch(c -> id.equals(c.get("id")) && "Innovation week".equals(c.get("label"))));
	}

	@Test
	public void putsItemsOnTheBoard() {
		// Items name the board only by id.
		List<Map> onBoard = Arrays.asList(map("id", id(board)));
		// The feature is saved first so its id can serve as the story's parent.
		Map feature = (Map) rest.postForObject(TestApp.base + "/plan/save/item", map("title", "Checkout", "type", "Feature", "sessionBoards", onBoard), Map.class).get("item");
		// Only the story carries a team and sprint placement; the feature is saved without one.
		Map story = map("title", "Pay by card", "type", "UserStory", "storyPoints", 3, "parent", map("id", id(feature)), "sessionBoards", onBoard,
				"teamContainers", Arrays.asList(map("team", map("id", id(team(0))), "container", map("id", id(sprint(0))))));
		assertEquals(HttpStatus.OK, rest.postForEntity(TestApp.base + "/plan/save/item", story, Map.class).getStatusCode());

		List<Map> items = (List<Map>) rest.getForObject(TestApp.base + "/pi/items/" + id(board), Map.class).get("items");
		// The check reads the feature, not the story, so it passes only if the story's team and
		// sprint show up on its parent.
		Map item = items.stream().filter(i -> id(feature).equals(i.get("id"))).findFirst().get();
		Map teamContainer = (Map) ((List) item.get("teamContainers")).get(0);
		assertEquals(id(team(0)), id(teamContainer.get("team")));
		assertEquals(id(sprint(0)), id(teamContainer.get("container")));
	}

	@Test
	public void featureOnANexusBoardIsSavedWithoutATeam() {
		Map pi = createPi(rest, "Nexus PI", "pi-nexus");
		// Repositories used outside a request need the company's tenant in the thread-local user
		// context; it is taken from the class's admin.
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", TestApp.bean(UserRepository.class).findByUserName("pi-planning@example.com").getTenant()));
		try {
			// The store is reached directly here because this test has no route for switching a
			// session's type.
			Session session = TestApp.bean(SessionRepository.class).findOne(sessionId(pi));
			session.setSessionType("nexus");
			TestApp.bean(SessionRepository.class).save(session);
		} finally {
			// Clearing the context in finally keeps a failed lookup from leaving the tenant set on
			// this thread for later code.
			UserContextDTO.setInLocalThread(null);
		}
		List<Map> onBoard = Arrays.asList(map("id", id(pi)));
		Map feature = (Map) rest.postForObject(TestApp.base + "/plan/save/item", map("title", "Routing", "type", "Feature", "sessionBoards", onBoard), Map.class).get("item");
		// The second save sends the feature's id, so it updates the item rather than creating one,
		// again with no team.
		Map saved = rest.postForObject(TestApp.base + "/plan/save/item", map("id", id(feature), "title", "Routing v2", "type", "Feature", "sessionBoards", onBoard), Map.class);
		assertEquals("Routing v2", ((Map) saved.get("item")).get("title"));
	}

	@Test
	public void copyBoardMetaOpensForAUserWhoIsNoAdmin() {
		Map meta = rest.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		String workSpace = id(((Map) ((List) meta.get("accessRoles")).get(0)).get("workSpace"));
		// The "User" role is found by title; findFirst().get() throws if the company has no such
		// role.
		Object userRole = ((List<Map>) rest.getForObject(TestApp.base + "/admin/roles", List.class)).stream().filter(r -> "User".equals(r.get("title"))).findFirst().get();
		// The admin creates the user with only the User role on the first workspace.
		rest.postForObject(TestApp.base + "/admin/save/user", map("email", "pi-copier@example.com", "password", "Secret#123",
				"accessRoles", Arrays.asList(map("workSpace", map("id", workSpace), "roles", Arrays.asList(map("id", id(userRole)))))), Map.class);
		RestTemplate copier = TestApp.client();
		TestApp.signIn(copier, "pi-copier@example.com", "Secret#123");
		ResponseEntity<Map> copyMeta = copier.getForEntity(TestApp.base + "/pi/copyBoardMeta/" + id(board), Map.class);
		assertEquals(HttpStatus.OK, copyMeta.getStatusCode());
		// The copier's first listed workspace must be the one the role was granted on.
		assertEquals(workSpace, id(((List) copyMeta.getBody().get("workSpaces")).get(0)));
	}

	@Test
	public void fetchingComparedFeaturesOfAPiWithoutAzureDevOpsFreesItsLock() throws Exception {
		Map pi = createPi(rest, "PI compare", "pi-compare");
		String fetch = TestApp.base + "/pi/compareBoardFeaturesFetch/" + id(pi);
		// The syncId ties both fetches to this PI's session, so the second call asks for the same
		// lock as the first.
		Map body = map("filters", Arrays.asList(), "syncId", "compare#" + sessionId(pi));
		assertEquals(true, rest.postForObject(fetch, body, Map.class).get("success"));
		Object again = null;
		// Polls up to 20 times, 250 ms apart (about 5 s), and stops as soon as a fetch answers
		// success true, which happens only once the first fetch has let go of the lock.
		for (int i = 0; i < 20 && !Boolean.TRUE.equals(again); i++) {
			Thread.sleep(250);
			again = rest.postForObject(fetch, body, Map.class).get("success");
		}
		assertEquals(true, again);
	}

	@Test
	public void recordsTeamCapacity() {
		Map journey = (Map) rest.getForObject(TestApp.base + "/pijourney/getJourney/" + sessionId(board) + "/" + id(board), Map.class).get("journey");
		// The capacity route needs the session, the board and the journey, so the journey is
		// fetched first.
		String capacityData = "/pijourney/getTeamCapacityData/" + sessionId(board) + "/" + id(board) + "/" + id(journey);
		List<Map> teamsCapacity = (List<Map>) rest.getForObject(TestApp.base + capacityData, Map.class).get("teamsCapacity");
		// Picks the capacity entry of team Alpha; its id is what the add and update routes take.
		Map alpha = teamsCapacity.stream().filter(c -> id(team(0)).equals(id(c.get("team")))).findFirst().get();
		User user = TestApp.bean(UserRepository.class).findByUserName("pi-planning@example.com");

		Map userCapacity = map("piJourneyId", id(journey), "teamId", id(team(0)), "user", map("id", user.getId()), "metaMap", "{\"type\":\"Board\"}");
		Map added = rest.postForObject(TestApp.base + "/pijourney/addUserInTeamCapacity/" + id(board) + "/" + id(journey) + "/" + id(alpha), userCapacity, Map.class);
		String update = "/pijourney/updateUserCapacity/" + sessionId(board) + "/" + id(alpha) + "/" + id(added.get("userCapacity"));
		// Sets 6 for Sprint 1 only; the velocity check below reads that same sprint.
		Map updated = rest.postForObject(TestApp.base + update, map("containerId", id(sprint(0)), "capacity", 6, "metaMap", "{\"type\":\"Board\"}"), Map.class);

		assertEquals(true, updated.get("success"));
		List<Map> velocities = (List<Map>) rest.getForObject(TestApp.base + "/pijourney/team-sprint-velocity/" + id(board), Map.class).get("teamSprintVelocityList");
		Map sprint1 = velocities.stream().filter(v -> id(sprint(0)).equals(v.get("sprintId"))).findFirst().get();
		// 6.0 as a Double: assertEquals on objects compares with equals, so an Integer 6 in the
		// answer would not match.
		assertEquals(6.0, sprint1.get("velocity"));
	}

	@Test
	public void sharedJourneyAndAgendaArePublic() {
		Map journey = (Map) rest.getForObject(TestApp.base + "/pijourney/getJourney/" + sessionId(board) + "/" + id(board), Map.class).get("journey");
		// The day, site and event are made while signed in, so the anonymous reads below have
		// something to show.
		Map agendaDay = (Map) rest.postForObject(TestApp.base + "/pijourney/savePiDay/" + id(journey), map("title", "Day 1", "startDate", "2026-01-05"), Map.class).get("agendaDay");
		rest.postForObject(TestApp.base + "/pijourney/savePiSite/" + id(journey), map("country", "Norway", "city", "Oslo", "timeZone", "Europe/Oslo"), Map.class);
		String event = "{\"title\":\"PI kickoff\",\"startTime\":9,\"endTime\":10}";
		rest.postForObject(TestApp.base + "/pijourney/savePiAgendaEvent/" + id(journey) + "/" + id(agendaDay), map("event", event), Map.class);
		// params is a JSON string holding the session id.
		Map share = rest.postForObject(TestApp.base + "/pijourney/createShareUrl/" + id(journey), map("params", "{\"id\":\"" + sessionId(board) + "\"}"), Map.class);
		// The token is whatever follows "token=" in the answered url; a url without it makes index
		// 1 throw.
		String token = ((String) share.get("url")).split("token=")[1];

		// A new client that never signs in, so only the token can grant access.
		RestTemplate anonymous = TestApp.client();
		// The token is sent both in the path and as the token query parameter.
		Map shared = (Map) anonymous.getForObject(TestApp.base + "/pijourney/public_share/getJourney/" + token + "?token=" + token, Map.class).get("journey");
		assertEquals("Day 1", ((Map) ((List) shared.get("days")).get(0)).get("title"));
		assertEquals("Oslo", ((Map) ((List) shared.get("sites")).get(0)).get("city"));
		// The agenda route is built once and ends in "?token=", so the right and wrong tokens are
		// appended to the same address.
		String agendaRoute = TestApp.base + "/pijourney/public_share/getPiAgenda/" + id(shared.get("agenda")) + "?token=";
		Map agenda = (Map) anonymous.getForObject(agendaRoute + token, Map.class).get("agenda");
		Map day = (Map) ((List) agenda.get("piAgendaDays")).get(0);
		assertEquals("PI kickoff", ((Map) ((List) day.get("events")).get(0)).get("title"));
		// A wrong token must answer a 302 whose Location ends in /unAuthorized, rather than an
		// agenda.
		ResponseEntity<String> refused = anonymous.getForEntity(agendaRoute + "wrong-token", String.class);
		assertEquals(HttpStatus.FOUND, refused.getStatusCode());
		assertTrue(refused.getHeaders().getLocation().toString().endsWith("/unAuthorized"));
	}

	@Test
	public void agendaDayDropsAnEventMarkedDeleted() {
		Map pi = createPi(rest, "PI agenda", "pi-agenda");
		String journey = id(rest.getForObject(TestApp.base + "/pijourney/getJourney/" + sessionId(pi) + "/" + id(pi), Map.class).get("journey"));
		Map agendaDay = (Map) rest.postForObject(TestApp.base + "/pijourney/savePiDay/" + journey, map("title", "Day 1", "startDate", "2026-01-05"), Map.class).get("agendaDay");
		Map event = (Map) rest.postForObject(TestApp.base + "/pijourney/savePiAgendaEvent/" + journey + "/" + id(agendaDay), map("event", "{\"title\":\"Retro\"}"), Map.class).get("event");
		// The day is saved again with its one event marked rowStatus 1; only its id and rowStatus
		// are sent.
		Map saved = (Map) rest.postForObject(TestApp.base + "/pijourney/savePiAgendaDay/" + journey,
				map("id", id(agendaDay), "events", Arrays.asList(map("id", id(event), "rowStatus", 1))), Map.class).get("agendaDay");
		// An empty event list shows the marked event was dropped from the day.
		assertEquals(0, ((List) saved.get("events")).size());
	}

	@Test
	public void totalsEachUsersCapacityPerTeam() {
		Map pi = createPi(rest, "PI capacity", "pi-capacity");
		String journey = id(rest.getForObject(TestApp.base + "/pijourney/getJourney/" + sessionId(pi) + "/" + id(pi), Map.class).get("journey"));
		String alpha = id(((List) pi.get("teams")).get(0));
		String beta = id(((List) pi.get("teams")).get(1));
		String admin = TestApp.bean(UserRepository.class).findByUserName("pi-planning@example.com").getId();
		// The second user is the admin of another new company; only its id is used here.
		String other = TestApp.newCompanyAdmin("pi-capacity@example.com", "Secret#123").getId();
		// Worked numbers: the admin gets 4.5 and 2 on Alpha, so 4.5 + 2 = 6.5. The other user gets
		// 10 on Beta plus the default 8 for sprint 2, so 10 + 8 = 18.
		userCapacity(pi, journey, alpha, admin, 4.5, 2);
		userCapacity(pi, journey, beta, other, 10);

		// journey-meta answers one capacity entry per user, with a per-team breakdown under "data"
		// keyed by team id.
		List<Map> capacities = (List<Map>) rest.postForObject(TestApp.base + "/pi/journey-meta", map("boardId", id(pi), "sessionId", sessionId(pi)), Map.class)
				.get("piJourneyCapacities");
		Map ofAdmin = capacities.stream().filter(c -> admin.equals(c.get("id"))).findFirst().get();
		Map ofOther = capacities.stream().filter(c -> other.equals(c.get("id"))).findFirst().get();
		assertEquals(6.5, ((Map) ((Map) ofAdmin.get("data")).get(alpha)).get("capacity"));
		// The admin's total equals the Alpha figure, since the admin has capacity on Alpha only.
		assertEquals(6.5, ofAdmin.get("capacity"));
		assertEquals(18.0, ((Map) ((Map) ofOther.get("data")).get(beta)).get("capacity"));
		assertEquals("pi-capacity@example.com", ofOther.get("userEmail"));
	}

	/** Adds the user to the team's capacity in the PI and sets it for the sprints in order; the others keep the default 8. */
	static void userCapacity(Map pi, String journey, String team, String user, double... sprints) {
		// Reads the team capacity entries of the PI's journey to find the one whose team matches.
		List<Map> teamsCapacity = (List<Map>) rest.getForObject(TestApp.base + "/pijourney/getTeamCapacityData/" + sessionId(pi) + "/" + id(pi) + "/" + journey,
				Map.class).get("teamsCapacity");
		String teamCapacity = id(teamsCapacity.stream().filter(c -> team.equals(id(c.get("team")))).findFirst().get());
		Map added = rest.postForObject(TestApp.base + "/pijourney/addUserInTeamCapacity/" + id(pi) + "/" + journey + "/" + teamCapacity,
				map("piJourneyId", journey, "teamId", team, "user", map("id", user), "metaMap", "{\"type\":\"Board\"}"), Map.class);
		// The i-th value goes to container i, so more values than the PI has sprints throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < sprints.length; i++) {
			rest.postForObject(TestApp.base + "/pijourney/updateUserCapacity/" + sessionId(pi) + "/" + teamCapacity + "/" + id(added.get("userCapacity")),
					map("containerId", id(((List) pi.get("containers")).get(i)), "capacity", sprints[i], "metaMap", "{\"type\":\"Board\"}"), Map.class);
		}
	}

	@Test
	public void readOnlyUserCannotMoveSprintDates() {
		Map meta = rest.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		Map workSpace = map("id", id(((Map) ((List) meta.get("accessRoles")).get(0)).get("workSpace")));
		// The "Read-Only" role is found by title; get() throws if the company has no such role.
		Object readOnly = ((List<Map>) rest.getForObject(TestApp.base + "/admin/roles", List.class)).stream().filter(r -> "Read-Only".equals(r.get("title"))).findFirst().get();
		rest.postForObject(TestApp.base + "/admin/save/user", map("email", "pi-reader@example.com", "password", "Secret#123",
				"accessRoles", Arrays.asList(map("workSpace", workSpace, "roles", Arrays.asList(map("id", id(readOnly)))))), Map.class);
		RestTemplate reader = TestApp.client();
		TestApp.signIn(reader, "pi-reader@example.com", "Secret#123");
		// Start and end dates are keyed by Sprint 2's id, so only that sprint would move.
		Map dates = map("startDate", map(id(sprint(1)), 1770249600000L), "endDate", map(id(sprint(1)), 1771372800000L), "sessionBoardId", id(board));

		String update = TestApp.base + "/sos/container/update?ignore-configure-sos=true";
		// The read-only user's update must answer 400.
		assertEquals(HttpStatus.BAD_REQUEST, reader.postForEntity(update, dates, String.class).getStatusCode());
		Map saved = (Map) rest.getForObject(TestApp.base + "/pi/board/" + id(board), Map.class).get("sessionBoard");
		// Checked before the admin's update below: Sprint 2's start must still equal the value
		// answered at creation.
		assertEquals(((Map) sprint(1)).get("startDate"), ((Map) ((List) saved.get("containers")).get(1)).get("startDate"));
		// The same request as admin answers OK, which shows the 400 came from the role and not
		// from the request.
		assertEquals(HttpStatus.OK, rest.postForEntity(update, dates, String.class).getStatusCode());
	}

	@Test
	public void nextScrumOfScrumsWithoutEndDateIsAnError() {
		String update = TestApp.base + "/sos/update";
		// A scrum of scrums is created first with a start, an end and one default site, so the
		// next call has an id to build on.
		Map sos = (Map) rest.postForObject(update, map("sessionId", sessionId(board), "metaMap", "{}", "localZone", "UTC", "startDate", 1770249600000L,
				"endDate", 1770253200000L, "sites", Arrays.asList(map("city", "Oslo", "timeZone", "Europe/Oslo", "isDefault", true))), Map.class).get("sos");
		// Asks to load the next one with a following entry that has a start date and no end date.
		ResponseEntity<Map> next = rest.postForEntity(update, map("id", id(sos), "metaMap", "{\"loadNext\":true}", "localZone", "UTC",
				"furtureSosList", Arrays.asList(map("startDate", 1770854400000L))), Map.class);
		// The body becomes the failure message, so an unexpected answer shows what the server
		// said.
		assertEquals(String.valueOf(next.getBody()), HttpStatus.BAD_REQUEST, next.getStatusCode());
	}

	/** A description exported as PDF stays as it was when a second description is exported. */
	@Test
	public void secondDescriptionExportLeavesTheFirstPdf() throws Exception {
		String route = TestApp.base + "/external-entitites/export-description";
		// srcPath comes URL-encoded; decoding it gives the file path read straight from disk, so
		// the test and server must share a filesystem.
		String first = URLDecoder.decode((String) rest.postForObject(route, map("descriptionHTML", "<p>Checkout</p>"), Map.class).get("srcPath"), "UTF-8");
		byte[] firstPdf = Files.readAllBytes(Paths.get(first));
		rest.postForObject(route, map("descriptionHTML", "<p>Pay by card or by invoice</p>"), Map.class);
		// A byte-for-byte comparison shows the second export did not overwrite the first file.
		assertArrayEquals(firstPdf, Files.readAllBytes(Paths.get(first)));
	}

	@Test
	public void scrumOfScrumsPageExportsAsPdf() throws Exception {
		Map answer = rest.postForObject(TestApp.base + "/sos/export", map("sosPageHTML", "<table><tr><td>Cranes</td><td>On track</td></tr></table>"), Map.class);
		byte[] pdf = Files.readAllBytes(Paths.get(URLDecoder.decode((String) answer.get("srcPath"), "UTF-8")));
		// ISO-8859-1 maps each byte to one char, so the first four bytes compare directly with the
		// PDF signature.
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void unknownPiIdIsAnError() {
		// A well-formed 24-hex-digit id that no session has, so the answer must be 404 and not a
		// parse error.
		ResponseEntity<Map> teams = rest.getForEntity(TestApp.base + "/pi/session/5f0000000000000000000000/teams", Map.class);
		assertEquals(HttpStatus.NOT_FOUND, teams.getStatusCode());
		assertEquals("Session not found", teams.getBody().get("message"));
	}

	@Test
	public void licenceKeyOfTheCompanyIsRefused() {
		// A new company's admin, so the key set below affects no other test.
		User user = TestApp.newCompanyAdmin("pi-licence@example.com", "Secret#123");
		Company company = user.getUserCompanies().get(0).getCompany();
		// The key is written straight into the company record through the repository, not through
		// a route.
		company.setPaymentKey("paid:50:4102444800000:12");
		TestApp.bean(CompanyRepository.class).save(company);
		RestTemplate client = TestApp.client();
		TestApp.signIn(client, "pi-licence@example.com", "Secret#123");
		// the key is refused (KhufiaKari): no user context is handed out
		assertNull(client.getForEntity(TestApp.base + "/plan/userInfo", String.class).getBody());
	}
}
