package com.bradevan.safe.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AITokenConsumptionRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.BedrockStandIn;

/** Portfolio and theme AI summaries through the Bedrock stand-in, the tokens they use, and AI switched off. */
public class AiSummaryTest {

	private static RestTemplate rest;
	private static User user;
	private static String themeId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		System.setProperty("bedrock.endpoint", "http://127.0.0.1:" + BedrockStandIn.start(0).getAddress().getPort());
		user = TestApp.newCompanyAdmin("ai-summary@example.com", "Secret#123");
		rest = TestApp.client();
		TestApp.signIn(rest, "ai-summary@example.com", "Secret#123");
		assertEquals(HttpStatus.OK, configure("anthropic.claude-stand-in").getStatusCode());
		themeId = themeWithObjective("Theme Harbour Expansion", "Objective Open Ten Stores");
	}

	/** Saves the AI configuration (Bedrock settings and complimentary tokens) as the admin screen does. */
	static ResponseEntity<Map> configure(String modelId) {
		Map<String, Object> bedrock = Map.of("accessKey", "AKIDSTANDIN", "secretKey", "stand-in-secret",
				"bedRockRegion", "us-east-1", "modelId", modelId, "region", "us-east-1");
		return rest.postForEntity(TestApp.base + "/admin/ai-config/save", Map.of("bedrock", bedrock, "tokens", 500000), Map.class);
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
		objective.setBaseItemLinks(Collections.emptyList());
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
		ResponseEntity<Map> portfolio = rest.postForEntity(TestApp.base + "/themes-portfolio",
				Map.of("title", "Portfolio Northern Growth", "linkedCustomViews", List.of(themeId),
						"owners", List.of(), "linkedCollections", List.of(), "fields", Map.of()), Map.class);
		assertEquals(HttpStatus.OK, portfolio.getStatusCode());
		String portfolioId = (String) portfolio.getBody().get("id");

		ResponseEntity<Map> summary = rest.postForEntity(TestApp.base + "/dashboard-ai/portfolios/" + portfolioId + "/ai-summary", null, Map.class);
		assertEquals(String.valueOf(summary.getBody()), HttpStatus.OK, summary.getStatusCode());
		assertTrue(String.valueOf(summary.getBody().get("summary")).contains("Theme Harbour Expansion"));

		Map history = rest.getForObject(TestApp.base + "/dashboard-ai/portfolios/" + portfolioId + "/ai-summary/history", Map.class);
		Map entry = (Map) ((List) history.get("history")).get(0);
		assertTrue(((Number) entry.get("tokensUsed")).intValue() > 0);
		List<AITokenConsumption> used = TestApp.bean(MongoTemplate.class).find(
				Query.query(Criteria.where("userId").is(user.getId())), AITokenConsumption.class);
		assertTrue(used.size() >= 1);
		String companyId = user.getUserCompanies().get(0).getCompany().getId();
		assertTrue(TestApp.bean(CompanyRepository.class).findById(companyId).getUsedComplimentaryTokens() > 0);
	}

	@Test
	public void themeSummaryIsBuiltFromTheThemesObjectives() {
		ResponseEntity<Map> summary = rest.postForEntity(TestApp.base + "/dashboard-ai/themes/" + themeId + "/ai-summary", null, Map.class);
		System.out.println("THEME SUMMARY " + summary.getBody() + "\nREQS " + BedrockStandIn.received.size());
		assertEquals(String.valueOf(summary.getBody()), HttpStatus.OK, summary.getStatusCode());
		assertTrue(String.valueOf(summary.getBody().get("summary")).contains("Objective Open Ten Stores"));
	}

	@Test
	public void summaryFailsWhenAiIsSwitchedOff() {
		try {
			configure(" ");
			ResponseEntity<Map> summary = rest.postForEntity(TestApp.base + "/dashboard-ai/themes/" + themeId + "/ai-summary", null, Map.class);
			assertEquals(HttpStatus.BAD_REQUEST, summary.getStatusCode());
			assertTrue(String.valueOf(summary.getBody().get("error")).contains("not configured"));
		} finally {
			configure("anthropic.claude-stand-in");
		}
	}
}
