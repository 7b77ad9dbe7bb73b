/*
 * Starts the shared test app and creates two company admins, each with an API key minted through a
 * signed-in client. Only the premium admin's company gets a payment package with the solution
 * board flag. The premium admin then builds a workspace and a planning session with one team and
 * one sprint, and saves one Feature item on that session's board. Each test calls the public
 * routes with Basic auth made from email and key plus a prefix header, then checks status codes,
 * error texts or returned fields. Static fields are filled only in start and read by every test.
 */
package com.bradevan.safe.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CompanyRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.mongodb.BasicDBObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** The public API (/api/v1, /api/{companyPrefix}) called with an API key made by a signed-in user. */
public class PublicApiTest {

	/**
	 * Key of the premium admin; together with premiumPrefix it is sent by every call that is
	 * expected to succeed.
	 */
	private static String premiumKey;
	private static String premiumPrefix;
	private static String plainKey;
	private static String plainPrefix;
	private static String sessionId;
	/**
	 * Tenant of the premium admin, stamped on items written straight to Mongo so they share that
	 * user's tenant.
	 */
	private static String premiumTenant;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		// The new admin's first UserCompany holds the company whose package and prefix are set
		// below.
		User premium = TestApp.newCompanyAdmin("api-premium@example.com", "Secret#123");
		Company company = premium.getUserCompanies().get(0).getCompany();
		premiumTenant = premium.getTenant();
		// The package is saved before any API call is made, so the premium key passes the package
		// check that refuses the plain company.
		PaymentPackageConfig paid = new PaymentPackageConfig();
		paid.setSolutionBoard(true);
		company.setPaymentPackageConfig(paid);
		TestApp.bean(CompanyRepository.class).save(company);
		premiumPrefix = company.getUrlPrefix();
		// The key is minted by a separate client, so the sign-in below starts its own session.
		premiumKey = newKey("api-premium@example.com");
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "api-premium@example.com", "Secret#123");
		// Called only for its effect; the body is discarded before the planning calls.
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map meta = rest.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		// The first workflow's id serves as both the item and the sub-item workflow of the
		// session.
		Object workflow = ((Map) ((List) meta.get("workFlow")).get(0)).get("id");
		Map train = (Map) rest.postForObject(TestApp.base + "/admin/save/workspace", Map.of("title", "API train", "level", 0), Map.class)
				.get("workSpace");
		Map board = rest.postForObject(TestApp.base + "/plan/create/session", Map.of("title", "API PI", "workSpaceId", train.get("id"),
				"itemWorkFlowId", workflow, "subItemWorkFlowId", workflow, "teams", List.of(Map.of("title", "Team A")),
				"containers", List.of(Map.of("title", "Sprint 1"))), Map.class);
		// The API is given this session id as its boardId, while saveItem below links the item to
		// the board's own id.
		sessionId = (String) ((Map) board.get("session")).get("id");
		// The only item on this board; later tests search its title and update its scores by it.
		rest.postForObject(TestApp.base + "/kb/saveItem", Map.of("title", "Harbour crane feature", "type", "Feature",
				"sessionBoards", List.of(Map.of("id", board.get("id")))), Map.class);
		// This company is left without a payment package.
		plainPrefix = TestApp.newCompanyAdmin("api-plain@example.com", "Secret#123").getUserCompanies().get(0).getCompany().getUrlPrefix();
		plainKey = newKey("api-plain@example.com");
	}

	/**
	 * Signs in a fresh client, posts a label and an expiry 90 days from now as an ISO-8601
	 * instant, and returns the response's apiKey field; the password must match the one used in
	 * newCompanyAdmin.
	 */
	private static String newKey(String email) {
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, email, "Secret#123");
		return (String) rest.postForObject(TestApp.base + "/admin/create/apikey",
				Map.of("apiLabel", "tests", "expiresAt", Instant.now().plus(90, ChronoUnit.DAYS).toString()), Map.class).get("apiKey");
	}

	private static ResponseEntity<Map> call(HttpMethod method, String path, String email, String key, String prefix, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + key).getBytes()));
		headers.set("prefix", prefix);
		return TestApp.client().exchange(TestApp.base + path, method, new HttpEntity<>(body, headers), Map.class);
	}

	@Test
	public void apiKeyReachesTheV1Routes() {
		assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/v1/me", "api-premium@example.com", premiumKey, premiumPrefix, null).getStatusCode());
		assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/v1/strategic-themes", "api-premium@example.com", premiumKey, premiumPrefix,
				null).getStatusCode());
	}

	@Test
	public void apiKeyReadsTheItemsOfABoard() {
		// The body's boardId is the session id saved in start.
		ResponseEntity<Map> items = call(HttpMethod.POST, "/api/v1/items", "api-premium@example.com", premiumKey, premiumPrefix,
				Map.of("boardId", sessionId));
		assertEquals(HttpStatus.OK, items.getStatusCode());
		assertTrue(String.valueOf(items.getBody()), String.valueOf(items.getBody()).contains("Harbour crane feature"));
	}

	@Test
	public void itemsOfAnUnknownBoardAreRefused() {
		// An id not returned by the setup yields a 500 with the error text below.
		ResponseEntity<Map> items = call(HttpMethod.POST, "/api/v1/items", "api-premium@example.com", premiumKey, premiumPrefix,
				Map.of("boardId", "5f0000000000000000000000"));
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, items.getStatusCode());
		assertEquals("No Session Board found", items.getBody().get("error"));
	}

	@Test
	public void itemsWithoutBoardIdAreRefused() {
		// Uses the prefixed route instead of /api/v1 and sends no boardId; only the error text is
		// checked.
		ResponseEntity<Map> items = call(HttpMethod.POST, "/api/" + premiumPrefix + "/items", "api-premium@example.com", premiumKey,
				premiumPrefix, Map.of());
		assertEquals("Invalid Session Board Id passed", items.getBody().get("error"));
	}

	@Test
	public void companyWithoutPremiumPackageIsRefused() {
		// The key is valid, but the company lacks the package, so the answer is 401 with an error
		// mentioning premium.
		ResponseEntity<Map> me = call(HttpMethod.GET, "/api/v1/me", "api-plain@example.com", plainKey, plainPrefix, null);
		assertEquals(HttpStatus.UNAUTHORIZED, me.getStatusCode());
		assertTrue(String.valueOf(me.getBody().get("error")).contains("premium"));
	}

	@Test
	public void wrongKeyIsRefused() {
		// The email is right and the key is wrong, which gives the same error text as an unknown
		// user.
		ResponseEntity<Map> me = call(HttpMethod.GET, "/api/v1/me", "api-premium@example.com", "not-a-key", premiumPrefix, null);
		assertEquals(HttpStatus.UNAUTHORIZED, me.getStatusCode());
		assertEquals("Invalid API Key or UserID", me.getBody().get("error"));
	}

	@Test
	public void keyResultsOfAnObjectiveLeaveOutItsChildObjectives() {
		// Saves two children, one of type KR and one of type Objective, both linked to the
		// objective as child_objective; the response must count only the KR, so a total of 1 shows
		// the child objective is left out.
		MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
		List<BaseItemLink> links = new java.util.ArrayList<>();
		for (String type : List.of("KR", "Objective")) {
			BaseItem child = new BaseItem();
			child.setTitle(type + " under objective");
			child.setType(type);
			child.setTenant(premiumTenant);
			// Each child is saved first so its generated id exists for the link.
			mongo.save(child);
			BaseItemLink link = new BaseItemLink();
			link.setLinkType("child_objective");
			link.setBaseItemId(child.getId());
			link.setTenant(premiumTenant);
			mongo.save(link);
			links.add(link);
		}
		BaseItem objective = new BaseItem();
		objective.setTitle("Objective with a key result and a child objective");
		objective.setType("Objective");
		objective.setTenant(premiumTenant);
		objective.setBaseItemLinks(links);
		mongo.save(objective);
		ResponseEntity<Map> krs = call(HttpMethod.GET, "/api/v1/objectives/" + objective.getId() + "/key-results", "api-premium@example.com",
				premiumKey, premiumPrefix, null);
		assertEquals(String.valueOf(krs.getBody()), 1, krs.getBody().get("total"));
		assertTrue(String.valueOf(krs.getBody()), String.valueOf(krs.getBody()).contains("KR under objective"));
	}

	@Test
	public void itemsShowJobSizeAndRiskReductionApart() {
		// A raw update on the item collection sets param3 to 8 and param4 to 3 on the board's
		// feature; the API must show param4 as jobSize 3 and param3 as
		// riskReductionOverOpportunityEnablement 8.
		TestApp.bean(MongoTemplate.class).getCollection("item").update(new BasicDBObject("title", "Harbour crane feature"),
				new BasicDBObject("$set", new BasicDBObject("scoreParams", new BasicDBObject("param3", 8).append("param4", 3))));
		ResponseEntity<Map> items = call(HttpMethod.POST, "/api/v1/items", "api-premium@example.com", premiumKey, premiumPrefix,
				Map.of("boardId", sessionId, "fields", List.of("summary", "jobSize", "riskReductionOverOpportunityEnablement")));
		// The board holds a single item, so the first entry of data is the feature.
		Map item = (Map) ((List) items.getBody().get("data")).get(0);
		assertEquals(String.valueOf(item), 3, item.get("jobSize"));
		assertEquals(String.valueOf(item), 8, item.get("riskReductionOverOpportunityEnablement"));
	}
}
