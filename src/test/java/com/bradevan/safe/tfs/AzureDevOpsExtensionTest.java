/*
 * Calls the extension's dependency endpoints the way an Azure DevOps or Jira panel would, using
 * HTTP Basic auth built from the admin's email and an API key created in setup. Setup turns on
 * solutionBoard in the company's payment package and saves it, then keeps the company's URL prefix
 * and tenant. Most tests seed raw Mongo documents directly through MongoTemplate, each stamped
 * with the tenant: sessions, states, session boards, items, links and dependency records. They
 * then post a workItemData body and read the JSON maps that come back. The last three tests check
 * the answers for an item on no board, an unknown prefix and a body without workItemData.
 */
package com.bradevan.safe.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.repository.CompanyRepository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** The Azure DevOps extension's dependency panel, /api/{companyPrefix}/extension/fetch-dependencies (and its Jira twin, fetch-jira-dependencies), called with an API key. */
public class AzureDevOpsExtensionTest {

	/**
	 * Used both to sign in when creating the key and as the Basic auth user name.
	 */
	private static final String EMAIL = "tfs-extension@example.com";
	private static String prefix;
	/**
	 * Set once in start and sent with every fetch and fetchJira.
	 */
	private static String key;
	private static String tenant;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		Company company = TestApp.newCompanyAdmin(EMAIL, "Secret#123").getUserCompanies().get(0).getCompany();
		// Solution boards are switched on and saved before the API key is created or any fetch
		// runs.
		PaymentPackageConfig paid = new PaymentPackageConfig();
		paid.setSolutionBoard(true);
		company.setPaymentPackageConfig(paid);
		TestApp.bean(CompanyRepository.class).save(company);
		prefix = company.getUrlPrefix();
		tenant = company.getTenant();
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, EMAIL, "Secret#123");
		// The key expires 90 days from now, sent as an ISO-8601 instant string; the answer carries
		// the key under "apiKey".
		key = (String) rest.postForObject(TestApp.base + "/admin/create/apikey",
				Map.of("apiLabel", "extension", "expiresAt", Instant.now().plus(90, ChronoUnit.DAYS).toString()), Map.class).get("apiKey");
	}

	private ResponseEntity<String> fetch(String companyPrefix, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + key).getBytes()));
		return TestApp.client().postForEntity(TestApp.base + "/api/" + companyPrefix + "/extension/fetch-dependencies",
				new HttpEntity<>(body, headers), String.class);
	}

	/**
	 * Adds a fresh _id and the tenant to the given document, inserts it, and returns the id so
	 * callers can build DBRefs or hex references to it.
	 */
	private static ObjectId insert(String collection, BasicDBObject document) {
		ObjectId id = new ObjectId();
		TestApp.bean(MongoTemplate.class).getCollection(collection).insert(document.append("_id", id).append("tenant", tenant));
		return id;
	}

	/** An open board of an active session. */
	private static ObjectId openBoard() {
		// The board id is made first so the session's activeSessionBoard can name it before the
		// board itself is stored.
		ObjectId boardId = new ObjectId();
		ObjectId sessionId = insert("session", new BasicDBObject("title", "PI 1").append("rowStatus", 0).append("activeSessionBoard", boardId.toHexString()));
		ObjectId stateId = insert("state", new BasicDBObject("doneNarrative", "Open"));
		// This board is inserted directly because it must carry the boardId chosen above, while
		// insert always generates a new id.
		TestApp.bean(MongoTemplate.class).getCollection("sessionBoard").insert(new BasicDBObject("_id", boardId).append("tenant", tenant)
				.append("session", new DBRef("session", sessionId)).append("state", new DBRef("state", stateId)));
		return boardId;
	}

	private static String sessionOf(ObjectId board) {
		// Looks up the stored session board by _id and returns the hex id of its session DBRef.
		return ((DBRef) TestApp.bean(MongoTemplate.class).getCollection("sessionBoard").findOne(board).get("session")).getId().toString();
	}

	/**
	 * The panel of work item source, a feature of epic in a PI of a solution board, with an ADO link to target on the
	 * board of the solution's other PI.
	 */
	private Map solutionDependency(String source, String target, String epic) throws Exception {
		// Two open boards, each with its own session. The solution lists both sessions in
		// piSessions, making them two PIs of one solution.
		ObjectId board = openBoard();
		ObjectId otherBoard = openBoard();
		ObjectId solution = insert("solutionBoard", new BasicDBObject("title", "Solution").append("archive", false)
				.append("piSessions", List.of(sessionOf(board), sessionOf(otherBoard))));
		String url = "http://tfs.test/_apis/wit/workItems/";
		// The target item sits only on the other PI's board.
		ObjectId targetItem = insert("item", new BasicDBObject("title", "Target").append("tfsId", target).append("tfsURL", url + target)
				.append("sessionBoards", List.of(new DBRef("sessionBoard", otherBoard))));
		// The source id is made in advance because the dependency record below references it
		// before the source item is stored.
		ObjectId sourceItem = new ObjectId();
		insert("itemJiraDependency", new BasicDBObject("sourceTFSItem", Map.of("tfsId", source, "url", url + source))
				.append("targetTFSItem", Map.of("tfsId", target, "url", url + target)).append("sourceItemId", sourceItem.toHexString())
				.append("targetItemId", targetItem.toHexString()).append("sessionBoardId", board.toHexString())
				.append("tfsLinkType", "System.LinkTypes.Dependency-Forward"));
		TestApp.bean(MongoTemplate.class).getCollection("item").insert(new BasicDBObject("_id", sourceItem).append("tenant", tenant).append("tfsId", source)
				.append("tfsURL", url + source).append("sessionBoards", List.of(new DBRef("sessionBoard", board))));
		// Marks the source item as a feature of the given epic key, within this solution and the
		// first board's session.
		insert("epicFeature", new BasicDBObject("featureId", sourceItem.toHexString()).append("epicKey", epic)
				.append("solutionBoardId", solution.toHexString()).append("sessionId", sessionOf(board)));
		ResponseEntity<String> answer = fetch(prefix, Map.of("workItemData", Map.of("id", source, "url", url + source)));
		// The response body is the assertion message, so a failure shows what the server answered.
		assertEquals(answer.getBody(), HttpStatus.OK, answer.getStatusCode());
		return new ObjectMapper().readValue(answer.getBody(), Map.class);
	}

	/** A link to item 731 on the solution's other PI is shown across boards, though epic 7310 is linked to the solution. */
	@Test
	public void linkToItemWhoseKeyBeginsAnEpicKeyIsShownAcrossBoards() throws Exception {
		// Target "731" is a prefix of epic key "7310". The link must still be listed under "731"
		// in acrossBoardDependencies.
		Map answer = solutionDependency("7300", "731", "7310");
		Map solutionBoards = (Map) ((Map) answer.get("solutionBoardWithPiBoardMap")).get("solutionBoardWithDependenciesMap");
		// Only the first solution entry is checked, since one solution is seeded.
		Map solution = (Map) solutionBoards.values().iterator().next();
		assertTrue(String.valueOf(solution), ((Map) solution.get("acrossBoardDependencies")).containsKey("731"));
	}

	/** Work item 741 keeps its link on its own PI board, though its epic 7410 has a key that begins with 741. */
	@Test
	public void workItemWhoseKeyBeginsAnEpicKeyKeepsItsLinkOnItsBoard() throws Exception {
		// Source "741" is a prefix of epic key "7410". The link to "7500" must still appear in the
		// board's dependencies.
		Map boards = (Map) solutionDependency("741", "7500", "7410").get("boardWithDependenciesMap");
		Map board = (Map) boards.values().iterator().next();
		assertTrue(String.valueOf(board), ((Map) board.get("dependencies")).containsKey("7500"));
	}

	/** A linked item's sprint end date is shown as stored, time of day included. */
	@Test
	public void linkShowsTheTargetSprintEndDateAsStored() throws Exception {
		ObjectId board = openBoard();
		Date sprintEnd = new Date(1768748400000L);
		// The sprint end date is reached through item, then teamContainer, then container, and the
		// link also names the team container as targetTeamContainerId.
		ObjectId container = insert("container", new BasicDBObject("label", "Sprint 1").append("sequence", 1.0).append("endDate", sprintEnd));
		ObjectId teamContainer = insert("teamContainer", new BasicDBObject("container", new DBRef("container", container)));
		ObjectId target = insert("item", new BasicDBObject("title", "Target").append("tfsId", "7502")
				.append("sessionBoards", List.of(new DBRef("sessionBoard", board))).append("teamContainers", List.of(new DBRef("teamContainer", teamContainer))));
		ObjectId source = new ObjectId();
		ObjectId link = insert("itemLink", new BasicDBObject("type", "Depends On").append("sourceItemId", source.toHexString())
				.append("targetItemId", target.toHexString()).append("targetTeamContainerId", teamContainer.toHexString()));
		String url = "http://tfs.test/_apis/wit/workItems/7501";
		TestApp.bean(MongoTemplate.class).getCollection("item").insert(new BasicDBObject("_id", source).append("tenant", tenant).append("tfsId", "7501")
				.append("tfsURL", url).append("sessionBoards", List.of(new DBRef("sessionBoard", board))).append("itemLinks", List.of(new DBRef("itemLink", link))));
		// The id is sent as the number 7501, while tfsId is stored as the string "7501".
		ResponseEntity<String> answer = fetch(prefix, Map.of("workItemData", Map.of("id", 7501, "url", url)));
		Map boards = (Map) new ObjectMapper().readValue(answer.getBody(), Map.class).get("boardWithDependenciesMap");
		Map dependency = (Map) ((Map) ((Map) boards.values().iterator().next()).get("dependencies")).get("7502");
		// 1768748400000 exceeds the int range, so Jackson reads targetEndDate as a Long, which
		// matches the boxed getTime() value exactly, time of day included.
		assertEquals(String.valueOf(dependency), sprintEnd.getTime(), dependency.get("targetEndDate"));
	}

	private ResponseEntity<String> fetchJira(String jiraKey) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + key).getBytes()));
		// The Jira key goes in workItemData.id, and the url sent is the same fixed value for every
		// Jira request.
		return TestApp.client().postForEntity(TestApp.base + "/api/" + prefix + "/extension/fetch-jira-dependencies",
				new HttpEntity<>(Map.of("workItemData", Map.of("id", jiraKey, "url", "http://jira.test/images/icon.png")), headers), String.class);
	}

	/** A Jira issue on a board whose team container's container is gone still gets its dependency panel. */
	@Test
	public void jiraIssueWithTeamContainerWithoutContainerIsAnswered() {
		// The referenced container id is never inserted, so resolving the team container's
		// container finds nothing.
		ObjectId teamContainerId = insert("teamContainer", new BasicDBObject("container", new DBRef("container", new ObjectId())));
		insert("item", new BasicDBObject("jiraKey", "TC-1").append("jiraFieldByKey", Map.of("issuetype", Map.of("self", "http://jira.test/rest/api/2/issuetype/1")))
				.append("sessionBoards", List.of(new DBRef("sessionBoard", openBoard())))
				.append("teamContainers", List.of(new DBRef("teamContainer", teamContainerId))));
		ResponseEntity<String> answer = fetchJira("TC-1");
		assertEquals(answer.getBody(), HttpStatus.OK, answer.getStatusCode());
	}

	/** A link to an item whose first board has lost its session still lets the Jira issue's dependency panel load. */
	@Test
	public void jiraIssueLinkedToItemOnBoardWithoutSessionIsAnswered() {
		ObjectId board = openBoard();
		// This session board points at a session id that was never inserted, and it is listed
		// first among the target's boards.
		ObjectId orphanBoard = insert("sessionBoard", new BasicDBObject("session", new DBRef("session", new ObjectId())));
		ObjectId target = insert("item", new BasicDBObject("title", "Target")
				.append("sessionBoards", List.of(new DBRef("sessionBoard", orphanBoard), new DBRef("sessionBoard", board))));
		ObjectId source = new ObjectId();
		ObjectId link = insert("itemLink", new BasicDBObject("type", "Depends On").append("sourceItemId", source.toHexString())
				.append("targetItemId", target.toHexString()));
		TestApp.bean(MongoTemplate.class).getCollection("item").insert(new BasicDBObject("_id", source).append("tenant", tenant).append("jiraKey", "DL-1")
				.append("jiraFieldByKey", Map.of("issuetype", Map.of("self", "http://jira.test/rest/api/2/issuetype/1")))
				.append("sessionBoards", List.of(new DBRef("sessionBoard", board))).append("itemLinks", List.of(new DBRef("itemLink", link))));
		ResponseEntity<String> answer = fetchJira("DL-1");
		assertEquals(answer.getBody(), HttpStatus.OK, answer.getStatusCode());
	}

	@Test
	public void workItemOnNoBoardAnswersNoItemFound() {
		// No item with tfsId 4711 is seeded, so the answer is a 200 whose body is exactly
		// {"noItemFound":true}.
		ResponseEntity<String> answer = fetch(prefix, Map.of("workItemData", Map.of("id", 4711, "url", "http://127.0.0.1:1/org/_apis/wit/workItems/4711")));
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		assertEquals("{\"noItemFound\":true}", answer.getBody());
	}

	@Test
	public void unknownCompanyIsNotFound() {
		// No company has this URL prefix, so the request is answered 404.
		assertEquals(HttpStatus.NOT_FOUND, fetch("no-such-company", Map.of("workItemData", Map.of("id", 1))).getStatusCode());
	}

	@Test
	public void missingWorkItemIsABadRequest() {
		// A body without workItemData is rejected with 400 and a plain-text message.
		ResponseEntity<String> answer = fetch(prefix, Map.of("other", 1));
		assertEquals(HttpStatus.BAD_REQUEST, answer.getStatusCode());
		assertEquals("Work item data is required", answer.getBody());
	}
}
