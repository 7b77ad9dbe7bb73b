/*
 * Checks the AI summaries end to end. Setup signs in an AI-configured admin, writes a theme
 * straight into MongoDB and creates a portfolio linked to it over HTTP. The tests call the summary
 * routes and check that the text names the stored theme or objective. They also check that token
 * use shows up in the summary history, the aITokenConsumption collection and the company's
 * complimentary-token count. Other tests cover background generation with polling, portfolio
 * listing and unlinking, and the error returned while AI has no model. Every test shares the one
 * user, theme and portfolio set up in start.
 */
package com.bradevan.safe.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CompanyRepository;

import com.mongodb.BasicDBObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Portfolio and theme AI summaries through the Bedrock stand-in, the tokens they use, and AI switched off. */
public class AiSummaryTest {

	/**
	 * Static fields are filled once in start and read by every test, so no test should replace
	 * them.
	 */
	private static RestTemplate rest;
	private static User user;
	private static String themeId;
	private static String portfolioId;

	@BeforeClass
	public static void start() throws Exception {
		rest = TestApp.client();
		user = AiSetup.start(rest, "ai-summary@example.com");
		// The theme is created before the portfolio because the portfolio's linkedCustomViews
		// carries the theme's id.
		themeId = themeWithObjective("Theme Harbour Expansion", "Objective Open Ten Stores");
		ResponseEntity<Map> portfolio = rest.postForEntity(TestApp.base + "/themes-portfolio",
				Map.of("title", "Portfolio Northern Growth", "linkedCustomViews", List.of(themeId),
						"owners", List.of(), "linkedCollections", List.of(), "fields", Map.of()), Map.class);
		assertEquals(HttpStatus.OK, portfolio.getStatusCode());
		// The id comes from the create response and is reused by the summary, history, polling and
		// lookup tests.
		portfolioId = (String) portfolio.getBody().get("id");
	}

	/** A theme of the user's tenant holding one objective (through an Objective-Group), as the OKR screens store them. */
	private static String themeWithObjective(String themeTitle, String objectiveTitle) {
		MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
		ObjectiveCustomView theme = new ObjectiveCustomView();
		theme.setTitle(themeTitle);
		theme.setTenant(user.getTenant());
		mongo.save(theme);
		BaseItem objective = new BaseItem();
		objective.setTitle(objectiveTitle);
		objective.setType("Objective");
		objective.setTenant(user.getTenant());
		// An empty list, not null, so the objective is stored with an empty link list.
		objective.setBaseItemLinks(Collections.emptyList());
		objective.setCompletionCriteria("CHILDREN_LINKED_ITEM_STATUS");
		mongo.save(objective);
		BaseItemLink link = new BaseItemLink();
		link.setLinkType("child_group_objective");
		link.setBaseItemId(objective.getId());
		link.setTenant(user.getTenant());
		mongo.save(link);
		BaseItem group = new BaseItem();
		group.setType("Objective-Group");
		group.setLinkedCustomView(theme.getId());
		group.setBaseItemLinks(Collections.singletonList(link));
		group.setTenant(user.getTenant());
		mongo.save(group);
		return theme.getId();
	}

	@Test
	public void portfolioSummaryIsBuiltFromTheUsersThemesAndCountsTokens() {
		// The summary route takes no body, so null is posted and the portfolio is chosen by its id
		// in the path.
		ResponseEntity<Map> summary = rest.postForEntity(TestApp.base + "/dashboard-ai/portfolios/" + portfolioId + "/ai-summary", null, Map.class);
		// The body is passed as the failure message, so a non-200 status shows the server's error
		// text.
		assertEquals(String.valueOf(summary.getBody()), HttpStatus.OK, summary.getStatusCode());
		assertTrue(String.valueOf(summary.getBody().get("summary")).contains("Theme Harbour Expansion"));

		Map history = rest.getForObject(TestApp.base + "/dashboard-ai/portfolios/" + portfolioId + "/ai-summary/history", Map.class);
		// Takes the first entry of the history list and requires its tokensUsed to be a positive
		// number.
		Map entry = (Map) ((List) history.get("history")).get(0);
		assertTrue(((Number) entry.get("tokensUsed")).intValue() > 0);
		// Counts the consumption records stored under this user's id; any positive count passes.
		assertTrue(TestApp.bean(MongoTemplate.class).getCollection("aITokenConsumption").count(new BasicDBObject("userId", user.getId())) > 0);
		String companyId = user.getUserCompanies().get(0).getCompany().getId();
		// configure grants 500000 complimentary tokens, and a summary must raise the company's
		// used count above zero.
		assertTrue(TestApp.bean(CompanyRepository.class).findById(companyId).getUsedComplimentaryTokens() > 0);
	}

	@Test
	public void portfolioSummaryIsGeneratedInTheBackgroundAndPolled() throws Exception {
		Map started = rest.getForObject(TestApp.base + "/dashboard-ai/portfolios/" + portfolioId + "/ai-summary/generate", Map.class);
		// The status starts at -1 so the loop runs at least once. It then polls every 100 ms until
		// the status is no longer -1, for at most 100 polls, about ten seconds.
		Map polled = Map.of("status", -1);
		for (int i = 0; i < 100 && polled.get("status").equals(-1); i++) {
			Thread.sleep(100);
			polled = rest.getForObject(TestApp.base + "/poll/" + started.get("polling"), Map.class);
		}
		// The data value is compared through its string form, so a map holding success=true
		// passes.
		assertTrue(String.valueOf(polled), String.valueOf(polled.get("data")).contains("success=true"));
	}

	@Test
	public void portfolioIsListedAndFoundByItsTheme() {
		String listed = rest.getForObject(TestApp.base + "/themes-portfolio", String.class);
		assertTrue(listed.contains("Portfolio Northern Growth"));
		List byTheme = rest.getForObject(TestApp.base + "/themes-portfolio/by-theme/" + themeId, List.class);
		assertEquals(portfolioId, ((Map) byTheme.get(0)).get("id"));
	}

	@Test
	public void portfolioUpdatedWithoutThemesIsUnlinkedFromThem() {
		String theme = themeWithObjective("Theme Dropped From Portfolio", "Objective Close Two Depots");
		// Copied into a HashMap because Map.of is immutable and the same body gets an id and an
		// empty theme list later.
		Map<String, Object> body = new java.util.HashMap<>(Map.of("title", "Portfolio Short Lived", "linkedCustomViews", List.of(theme),
				"owners", List.of(), "linkedCollections", List.of(), "fields", Map.of()));
		String id = (String) rest.postForObject(TestApp.base + "/themes-portfolio", body, Map.class).get("id");
		// In MongoDB, an equality match on an array field matches any document whose
		// strategicThemePortfolios contains this id, so the count is the number of themes linked
		// to the portfolio.
		BasicDBObject linkedToIt = new BasicDBObject("strategicThemePortfolios", id);
		assertEquals(1, TestApp.bean(MongoTemplate.class).getCollection("objectiveCustomView").count(linkedToIt));
		body.put("id", id);
		// The PUT sends the same portfolio with no themes, and after it the count of linked themes
		// must drop from 1 to 0.
		body.put("linkedCustomViews", List.of());
		assertEquals(HttpStatus.OK, rest.exchange(TestApp.base + "/themes-portfolio/" + id, HttpMethod.PUT, new HttpEntity<>(body), Map.class)
				.getStatusCode());
		assertEquals(0, TestApp.bean(MongoTemplate.class).getCollection("objectiveCustomView").count(linkedToIt));
	}

	@Test
	public void themeSummaryIsBuiltFromTheThemesObjectives() {
		ResponseEntity<Map> summary = rest.postForEntity(TestApp.base + "/dashboard-ai/themes/" + themeId + "/ai-summary", null, Map.class);
		assertEquals(String.valueOf(summary.getBody()), HttpStatus.OK, summary.getStatusCode());
		assertTrue(String.valueOf(summary.getBody().get("summary")).contains("Objective Open Ten Stores"));
	}

	@Test
	public void summaryFailsWhenAiIsSwitchedOff() {
		try {
			// A blank model id is saved as the AI-off case; the summary must then answer 400 with
			// an error containing "not configured".
			AiSetup.configure(rest, " ");
			ResponseEntity<Map> summary = rest.postForEntity(TestApp.base + "/dashboard-ai/themes/" + themeId + "/ai-summary", null, Map.class);
			assertEquals(HttpStatus.BAD_REQUEST, summary.getStatusCode());
			assertTrue(String.valueOf(summary.getBody().get("error")).contains("not configured"));
		} finally {
			// Restored in finally so the later summary tests still find AI configured, even when
			// an assertion above fails.
			AiSetup.configure(rest, AiSetup.MODEL);
		}
	}
}
