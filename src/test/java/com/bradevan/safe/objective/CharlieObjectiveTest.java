package com.bradevan.safe.objective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.BedrockStandIn;

/** Charlie writes objectives for features and rewords one, through the program's LLM service and the Bedrock stand-in; the written objectives are saved. */
public class CharlieObjectiveTest {

	/** The model the objective screens offer (GET /charlie/get-models). */
	private static final String MODEL = "openai.gpt-oss-120b-1:0";
	private static RestTemplate rest;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		System.setProperty("bedrock.endpoint", "http://127.0.0.1:" + BedrockStandIn.start(0).getAddress().getPort());
		TestApp.newCompanyAdmin("obj-charlie@example.com", "Secret#123");
		rest = TestApp.client();
		TestApp.signIn(rest, "obj-charlie@example.com", "Secret#123");
		Map<String, Object> bedrock = Map.of("accessKey", "AKIDSTANDIN", "secretKey", "stand-in-secret",
				"bedRockRegion", "us-east-1", "modelId", "anthropic.claude-stand-in", "region", "us-east-1");
		rest.postForObject(TestApp.base + "/admin/ai-config/save", Map.of("bedrock", bedrock, "tokens", 500000), String.class);
		assertEquals(List.of(MODEL), rest.getForObject(TestApp.base + "/charlie/get-models", Map.class).get("models"));
	}

	private static boolean promptNamed(String text) {
		synchronized (BedrockStandIn.received) {
			return BedrockStandIn.received.stream().anyMatch(r -> r.get("modelId").equals(MODEL) && r.get("user").contains(text));
		}
	}

	@Test
	public void objectivesAreWrittenForFeatures() {
		ResponseEntity<Map> answer = rest.postForEntity(TestApp.base + "/charlie/objectives", Map.of("modelId", MODEL,
				"features", List.of("Crane scheduling", "Berth booking portal"), "num_of_objectives", 2, "context", "Port operations"), Map.class);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		assertEquals(true, answer.getBody().get("success"));
		assertTrue(answer.getBody().toString(), !((Map) answer.getBody().get("response")).isEmpty() && (Integer) answer.getBody().get("tokens_used") > 0);
		assertTrue(promptNamed("0: Crane scheduling"));
	}

	@Test
	public void featuresAreRequired() {
		ResponseEntity<Map> answer = rest.postForEntity(TestApp.base + "/charlie/objectives",
				Map.of("modelId", MODEL, "features", List.of(), "num_of_objectives", 2), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, answer.getStatusCode());
		assertEquals("Features list is required and cannot be empty", answer.getBody().get("message"));
	}

	@Test
	public void objectiveIsReworded() {
		Map answer = rest.postForObject(TestApp.base + "/charlie/objectives/modify/rewrite-clarity",
				Map.of("modelId", MODEL, "objective", "Unload ships faster at the north quay", "features", List.of("Crane scheduling")), Map.class);
		assertEquals(true, answer.get("success"));
		assertTrue(answer.toString(), ((String) answer.get("Objective")).length() > 0);
		assertTrue(promptNamed("Unload ships faster at the north quay"));
	}

	@Test
	public void writtenObjectivesAreSaved() {
		Map answer = rest.postForObject(TestApp.base + "/objective/create-objectives-by-ai",
				Map.of("objectives", List.of(Map.of("title", "Shorter berth waiting times", "type", "Objective-Committed"))), Map.class);
		Map saved = (Map) ((List) answer.get("savedObjectives")).get(0);
		assertEquals("Shorter berth waiting times", saved.get("title"));
		assertTrue(saved.toString(), ((String) saved.get("key")).startsWith("OBJ-"));
	}
}
