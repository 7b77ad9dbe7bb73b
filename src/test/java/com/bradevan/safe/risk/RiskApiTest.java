/*
 * Uses the signed-in web API to set up one register, DR, with one risk, plus an API key. The tests
 * then call the public /api/{urlPrefix} routes with only that key in a Basic header. Each test
 * sets the paid-package flag directly in MongoDB before calling, because one test turns the flag
 * off and JUnit 4 fixes no test order. Static fields carry the ids, the first workflow status and
 * the get-all response from setup into the tests.
 */
package com.bradevan.safe.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.User;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** The public API's risk routes, called with a user's API key: registers and their risks, an edited risk's stamps; refused to a company without a paid package. */
public class RiskApiTest {

	private static String companyId;
	private static String prefix;
	private static HttpHeaders apiKey = new HttpHeaders();
	private static RestTemplate rest;
	private static Map register;
	private static Map status;
	private static String riskId;
	private static String tenant;
	private static Map all;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		User user = TestApp.newCompanyAdmin("risk-api@example.com", "Secret#123");
		companyId = user.getUserCompanies().get(0).getCompany().getId();
		prefix = user.getUserCompanies().get(0).getCompany().getUrlPrefix();
		tenant = user.getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "risk-api@example.com", "Secret#123");
		// get-all supplies the ids of the first workflow, its first status and the first risk
		// matrix, and every register and risk here reuses them.
		all = rest.getForObject(TestApp.base + "/riskregister/get-all", Map.class);
		Map workflow = (Map) ((List) all.get("workFlows")).get(0);
		status = (Map) ((List) workflow.get("statuses")).get(0);
		register = rest.postForObject(TestApp.base + "/riskregister/save/-1", Map.of("registerName", "Dock risks", "registerKey", "DR",
				"workflow", Map.of("id", workflow.get("id")), "status", Map.of("id", status.get("id")),
				"riskMatrix", Map.of("id", ((Map) ((List) all.get("riskMatrices")).get(0)).get("id"))), Map.class);
		riskId = (String) rest.postForObject(TestApp.base + "/riskregister/save-risk", Map.of("riskTitle", "Tide window missed",
				"riskRegister", Map.of("id", register.get("id")), "status", Map.of("id", status.get("id"))), Map.class).get("id");
		// The key expires 30 days out, so it stays valid for the whole run.
		Map key = rest.postForObject(TestApp.base + "/admin/create/apikey", Map.of("apiLabel", "risk api", "expiresAt", Instant.now().plus(30, ChronoUnit.DAYS).toString()), Map.class);
		// The Basic credentials are the user's email with the API key in place of a password,
		// Base64 encoded.
		apiKey.set("Authorization", "Basic " + Base64.getEncoder().encodeToString(("risk-api@example.com:" + key.get("apiKey")).getBytes()));
	}

	private static void paidPackage(boolean paid) {
		// Sets paymentPackageConfig.SAML on the company document; with it false, the API routes
		// answer 401.
		TestApp.bean(MongoTemplate.class).updateFirst(new Query(Criteria.where("_id").is(companyId)),
				Update.update("paymentPackageConfig.SAML", paid), Company.class);
	}

	private static ResponseEntity<Map> api(String path) {
		// Calls go through a new client instead of the signed-in rest client, so the API key
		// header has to authenticate on its own.
		return TestApp.client().exchange(TestApp.base + "/api/" + prefix + path, HttpMethod.GET, new HttpEntity<>(apiKey), Map.class);
	}

	@Test
	public void registersAndTheirRisksAreListed() {
		paidPackage(true);
		Map registers = api("/riskregister").getBody();
		assertEquals("DR", ((Map) ((List) registers.get("data")).get(0)).get("key"));
		Map risk = (Map) ((List) api("/DR/risk").getBody().get("data")).get(0);
		// A risk's key is its register key plus its number, so the first risk in DR is DR-1.
		assertEquals(List.of("Tide window missed", "DR-1"), List.of(risk.get("title"), risk.get("key")));
	}

	@Test
	public void risksWithTheSameTitleAreAllListed() {
		paidPackage(true);
		// A new register, YR, keeps these two risks apart from DR's.
		Map yard = rest.postForObject(TestApp.base + "/riskregister/save/-1", Map.of("registerName", "Yard risks", "registerKey", "YR",
				"workflow", Map.of("id", ((Map) ((List) all.get("workFlows")).get(0)).get("id")), "status", Map.of("id", status.get("id")),
				"riskMatrix", Map.of("id", ((Map) ((List) all.get("riskMatrices")).get(0)).get("id"))), Map.class);
		for (int i = 0; i < 2; i++) {
			rest.postForObject(TestApp.base + "/riskregister/save-risk", Map.of("riskTitle", "Crane down",
					"riskRegister", Map.of("id", yard.get("id")), "status", Map.of("id", status.get("id"))), Map.class);
		}
		// Both risks share one title and both must come back; fields=title asks for just that
		// field.
		assertEquals(2, ((List) api("/YR/risk?fields=title").getBody().get("data")).size());
	}

	@Test
	public void linkedBoardsTotalCountsAllPages() {
		paidPackage(true);
		for (String title : List.of("PI 1", "PI 2")) {
			// The two boards are written straight into the session collection with a DBRef to DR's
			// register, bypassing any board API.
			TestApp.bean(MongoTemplate.class).getCollection("session").insert(new BasicDBObject("title", title).append("archive", false)
					.append("tenant", tenant).append("riskRegister", new DBRef("riskRegister", new ObjectId((String) register.get("id")))));
		}
		// pageLimit=1 returns one board per page, but total must still be 2 because it counts
		// every match.
		assertEquals(2, ((Number) api("/DR/boards?pageLimit=1").getBody().get("total")).intValue());
	}

	@Test
	public void companyWithoutPaidPackageIsRefused() {
		paidPackage(false);
		assertEquals(HttpStatus.UNAUTHORIZED, api("/riskregister").getStatusCode());
	}

	@Test
	public void editedRiskExportsItsStampsAndUpdatesListNewestFirst() throws Exception {
		paidPackage(true);
		// Truncated to whole seconds because the exported stamp has no milliseconds. At
		// 12:00:00.750, before becomes 12:00:00.000, and an exported stamp of 12:00:00 is not
		// before it.
		Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
		rest.postForObject(TestApp.base + "/riskregister/save-risk", Map.of("id", riskId, "riskTitle", "Tide window missed",
				"riskDesc", "Pilot boat late", "status", Map.of("id", status.get("id"))), Map.class);
		Map file = rest.postForObject(TestApp.base + "/riskregister/export/csv/" + register.get("id") + "/-1/risk",
				Map.of("columnList", List.of(Map.of("value", "updatedOn"))), Map.class);
		// Index 0 is the header row and column 0 the risk key, so row 1, column 1 holds updatedOn.
		// The date format contains no commas, so split leaves it whole.
		String updatedOn = Files.readAllLines(Paths.get((String) file.get("srcPath"))).get(1).split(",")[1];
		assertFalse(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(updatedOn).before(before));
		assertEquals("risk-api@example.com", ((Map) ((List) api("/DR/risk").getBody().get("data")).get(0)).get("createdBy"));
		String updates = TestApp.base + "/entity-collab/Risk/" + riskId + "/updates";
		String first = (String) rest.postForObject(updates, Map.of("title", "Week 1", "body", "Pilot booked"), Map.class).get("id");
		// The pause keeps the two createdOn stamps apart, so newest-first order is decided by
		// them.
		Thread.sleep(5);
		rest.postForObject(updates, Map.of("title", "Week 2", "body", "Pilot delayed"), Map.class);
		// Editing the first update changes its body but not its place, since the list stays
		// ordered by creation.
		rest.put(TestApp.base + "/entity-collab/updates/" + first, Map.of("title", "Week 1", "body", "Pilot booked twice"));
		List<Map> listed = rest.getForObject(updates, List.class);
		assertEquals(List.of("Pilot delayed", "Pilot booked twice"), List.of(listed.get(0).get("body"), listed.get(1).get("body")));
		// Epoch-millisecond values exceed the int range, so the parsed map holds them as Long.
		assertTrue((Long) listed.get(0).get("createdOn") > (Long) listed.get(1).get("createdOn"));
	}
}
