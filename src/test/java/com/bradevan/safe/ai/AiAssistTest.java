package com.bradevan.safe.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasNote;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.BedrockStandIn;

/** AI help on dependencies, risks and collaboration boards, and the AI configuration read back. */
public class AiAssistTest {

	private static RestTemplate rest;
	private static User user;

	@BeforeClass
	public static void start() throws Exception {
		rest = TestApp.client();
		// The shared client is handed to AiSetup and later calls use it as the signed-in user; the
		// returned user's tenant is reused for the board test.
		user = AiSetup.start(rest, "ai-assist@example.com");
	}

	@Test
	public void aiConfigurationIsReadBack() {
		Map config = rest.getForObject(TestApp.base + "/admin/ai-config/get", Map.class);
		assertEquals(AiSetup.MODEL, ((Map) config.get("bedrock")).get("modelId"));
		// The JSON number may map to Integer or Long, so it is read through Number before
		// comparing.
		assertEquals(500000, ((Number) config.get("availableTokens")).intValue());
	}

	@Test
	public void dependencyContentNamesTheLinkedItems() {
		ResponseEntity<Map> reply = rest.postForEntity(TestApp.base + "/dependencies/ai/generate-dependency-content",
				Map.of("sourceItem", Map.of("title", "Payment Gateway API"), "targetItems", List.of("Checkout Redesign"),
						"linkType", "blocks"), Map.class);
		// The reply body is the failure message, so the server's answer shows if the status is not
		// OK.
		assertEquals(String.valueOf(reply.getBody()), HttpStatus.OK, reply.getStatusCode());
		assertTrue(String.valueOf(reply.getBody().get("summary")).contains("Payment Gateway API"));
		// Same Number conversion as above; any positive token count passes.
		assertTrue(((Number) reply.getBody().get("tokensUsed")).intValue() > 0);
	}

	@Test
	public void dependencyContentNeedsASourceItem() {
		ResponseEntity<Map> reply = rest.postForEntity(TestApp.base + "/dependencies/ai/generate-dependency-content",
				Map.of("targetItems", List.of("Checkout Redesign")), Map.class);
		// Without sourceItem the route answers 500 and puts its message under error.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, reply.getStatusCode());
		assertEquals("Source item is required", reply.getBody().get("error"));
	}

	@Test
	public void riskContentIsGeneratedFromThePrompt() {
		ResponseEntity<Map> reply = rest.postForEntity(TestApp.base + "/riskregister/ai/generate-risk-content",
				Map.of("userPrompt", "Supplier 'Acme Chips' may miss the March delivery"), Map.class);
		assertEquals(String.valueOf(reply.getBody()), HttpStatus.OK, reply.getStatusCode());
		// The generated title must carry the supplier name quoted in the prompt.
		assertTrue(String.valueOf(reply.getBody().get("riskTitle")).contains("Acme Chips"));
	}

	@Test
	public void collabBoardSummaryGoesThroughAnOpenAiModel() {
		CanvasBoard board = new CanvasBoard();
		board.setTitle("Retro Board Q3");
		board.setTenant(user.getTenant());
		// The board is saved first so it has an id to put on the note.
		TestApp.bean(MongoTemplate.class).save(board);
		CanvasNote note = new CanvasNote();
		note.setBoardId(board.getId());
		// The note holds the board content as JSON: one NOTE node and no links.
		note.setDescription("{\"nodeDataArray\":[{\"key\":1,\"category\":\"NOTE\",\"text\":\"Ship the loyalty app\"}],\"linkDataArray\":[]}");
		note.setTenant(user.getTenant());
		TestApp.bean(MongoTemplate.class).save(note);
		int before = BedrockStandIn.received.size();

		ResponseEntity<Map> reply = rest.postForEntity(TestApp.base + "/graphx/board/ai/generate-collab-summary",
				Map.of("boardId", board.getId()), Map.class);
		assertEquals(String.valueOf(reply.getBody()), HttpStatus.OK, reply.getStatusCode());
		assertTrue(String.valueOf(reply.getBody().get("summary")).length() > 0);
		assertTrue(BedrockStandIn.received.get(before).get("modelId").startsWith("openai."));
	}
}
