/*
 * Starts the application and a BedrockStandIn server, then points the program at that server
 * through the bedrock.endpoint system property. Setup signs in a company admin, saves a session
 * with one board directly through the repositories, saves an AI config and checks that exactly one
 * model is offered. Tests call the /charlie objective routes with that model and check both the
 * answers and the prompts that BedrockStandIn recorded. Written objectives are saved through
 * /objective/create-objectives-by-ai and compared with what the model wrote. The signed-in client,
 * sessionId and boardId are shared by all tests.
 */
package com.bradevan.safe.objective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.BedrockStandIn;

/** Charlie writes objectives for a PI's features and rewords one, through the program's LLM service and the Bedrock stand-in; the written objectives are saved linked to their features. */
public class CharlieObjectiveTest {

	/** The model the objective screens offer (GET /charlie/get-models). */
	private static final String MODEL = "openai.gpt-oss-120b-1:0";
	/**
	 * Client that holds the admin's sign-in; every program call in the tests goes through it.
	 */
	private static RestTemplate rest;
	/**
	 * Session and board saved in start(); features are created on the board and objective links
	 * name both ids.
	 */
	private static String sessionId;
	private static String boardId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		// The property is set after the application has started and holds BedrockStandIn's
		// listening port.
		System.setProperty("bedrock.endpoint", "http://127.0.0.1:" + BedrockStandIn.start(0).getAddress().getPort());
		String tenant = TestApp.newCompanyAdmin("obj-charlie@example.com", "Secret#123").getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "obj-charlie@example.com", "Secret#123");
		// a PI (session and its active board) as the PI screens store it
		Session session = new Session();
		session.setTitle("Port PI 1");
		session.setTenant(tenant);
		// The session is saved first so it has an id the board can reference; it is then saved
		// again with the board as its active board.
		session = TestApp.bean(SessionRepository.class).save(session);
		SessionBoard board = new SessionBoard();
		board.setSession(session);
		board.setTenant(tenant);
		board = TestApp.bean(SessionBoardRepository.class).save(board);
		session.setActiveSessionBoard(board.getId());
		sessionId = TestApp.bean(SessionRepository.class).save(session).getId();
		boardId = board.getId();
		// The AI config gives Bedrock credentials, regions, a model id and a 500000-token
		// allowance; the models route still offers MODEL, not the configured model id.
		Map<String, Object> bedrock = Map.of("accessKey", "AKIDSTANDIN", "secretKey", "stand-in-secret",
				"bedRockRegion", "us-east-1", "modelId", "anthropic.claude-stand-in", "region", "us-east-1");
		rest.postForObject(TestApp.base + "/admin/ai-config/save", Map.of("bedrock", bedrock, "tokens", 500000), String.class);
		assertEquals(List.of(MODEL), rest.getForObject(TestApp.base + "/charlie/get-models", Map.class).get("models"));
	}

	/**
	 * Scans the received list under a lock on the list itself, because the list is shared with
	 * BedrockStandIn; returns true if any request for MODEL contained the text in its user prompt.
	 */
	private static boolean promptNamed(String text) {
		synchronized (BedrockStandIn.received) {
			return BedrockStandIn.received.stream().anyMatch(r -> r.get("modelId").equals(MODEL) && r.get("user").contains(text));
		}
	}

	/** Two runs on different features of the board: each writes the objectives asked for, naming the features each links; saved, they list those features. */
	@Test
	public void objectivesAreWrittenForFeatures() {
		// Two runs, with three features and then two, so the links of each run must cover only
		// that run's own features.
		for (List<String> titles : List.of(List.of("Crane scheduling", "Berth booking portal", "Yard planning"), List.of("Pilot dispatch", "Tug rostering"))) {
			Map<String, Object> features = new HashMap<>();
			for (String title : titles) {
				Map item = (Map) rest.postForObject(TestApp.base + "/plan/save/item",
						Map.of("title", title, "type", "Feature", "sessionBoards", List.of(Map.of("id", boardId))), Map.class).get("item");
				// Feature ids are kept by title so the written objectives can be linked to them
				// later.
				features.put(title, item.get("id"));
			}
			ResponseEntity<Map> answer = rest.postForEntity(TestApp.base + "/charlie/objectives", Map.of("modelId", MODEL,
					"features", titles, "num_of_objectives", 2, "context", "Port operations"), Map.class);
			assertEquals(answer.getBody().toString(), HttpStatus.OK, answer.getStatusCode());
			// The prompt lists features by index, for example "0: Crane scheduling" for the first
			// one, and the answer must report a positive token count.
			assertTrue(promptNamed("0: " + titles.get(0)) && (Integer) answer.getBody().get("tokens_used") > 0);
			// response maps each written objective to the feature titles it links; two objectives
			// were asked for, and the lists together hold as many titles as features were sent,
			// for example 3 in the first run.
			Map<String, List<String>> written = (Map<String, List<String>>) answer.getBody().get("response");
			assertEquals(2, written.size());
			assertEquals(titles.size(), written.values().stream().mapToInt(List::size).sum());
			List<Map> objectives = new ArrayList<>();
			written.forEach((title, linked) -> {
				// Every objective must link at least one feature, and its text must contain each
				// feature title it links.
				assertTrue(title + " " + linked, !linked.isEmpty() && linked.stream().allMatch(title::contains));
				// Each linked title becomes a link with the session id, the board id and the
				// feature's item id, which is the form the save route takes.
				objectives.add(Map.of("title", title, "type", "Objective-Committed", "baseItemLinks", linked.stream()
						.map(f -> Map.of("sessionId", sessionId, "sessionBoardId", boardId, "itemId", features.get(f))).collect(Collectors.toList())));
			});
			List<Map> saved = (List<Map>) rest.postForObject(TestApp.base + "/objective/create-objectives-by-ai", Map.of("objectives", objectives), Map.class).get("savedObjectives");
			// The saved objectives, read back as title mapped to linked item titles, must equal
			// the written map, which shows that each feature id was linked to the right objective.
			assertEquals(written, saved.stream().collect(Collectors.toMap(o -> o.get("title"),
					o -> ((List<Map>) o.get("linkedItems")).stream().map(i -> i.get("title")).collect(Collectors.toList()))));
		}
	}

	@Test
	public void featuresAreRequired() {
		ResponseEntity<Map> answer = rest.postForEntity(TestApp.base + "/charlie/objectives",
				Map.of("modelId", MODEL, "features", List.of(), "num_of_objectives", 2), Map.class);
		// An empty features list is refused with 400 and a fixed message.
		assertEquals(HttpStatus.BAD_REQUEST, answer.getStatusCode());
		assertEquals("Features list is required and cannot be empty", answer.getBody().get("message"));
	}

	@Test
	public void objectiveIsReworded() {
		Map answer = rest.postForObject(TestApp.base + "/charlie/objectives/modify/rewrite-clarity",
				Map.of("modelId", MODEL, "objective", "Unload ships faster at the north quay", "features", List.of("Crane scheduling")), Map.class);
		// rewrite-clarity returns the reworded text under Objective, which must contain North Quay
		// capitalised, and the original text must have reached the model.
		assertEquals(true, answer.get("success"));
		assertTrue(answer.toString(), ((String) answer.get("Objective")).contains("North Quay"));
		assertTrue(promptNamed("Unload ships faster at the north quay"));
	}

	@Test
	public void writtenObjectivesAreSaved() {
		Map answer = rest.postForObject(TestApp.base + "/objective/create-objectives-by-ai",
				Map.of("objectives", List.of(Map.of("title", "Shorter berth waiting times", "type", "Objective-Committed"))), Map.class);
		Map saved = (Map) ((List) answer.get("savedObjectives")).get(0);
		assertEquals("Shorter berth waiting times", saved.get("title"));
		// A saved objective gets a key that starts with OBJ-.
		assertTrue(saved.toString(), ((String) saved.get("key")).startsWith("OBJ-"));
	}

	/** An update naming only the style keeps the model and prompt saved before. */
	@Test
	public void preferencesUpdateKeepsFieldsItOmits() {
		rest.postForObject(TestApp.base + "/admin/description/save", Map.of("shortDescription", "Port operator"), Map.class);
		Map saved = rest.postForObject(TestApp.base + "/charlie/objectives/preferences",
				Map.of("sessionBoardId", boardId, "modelId", MODEL, "objectivePrompt", "Keep ships moving"), Map.class);
		assertEquals(saved.toString(), true, saved.get("success"));
		// rest.put returns nothing, so the result is checked only through the GET that follows.
		rest.put(TestApp.base + "/charlie/objectives/preferences", Map.of("id", saved.get("id"), "objectiveStyle", "Short"));
		Map data = (Map) rest.getForObject(TestApp.base + "/charlie/objectives/preferences/" + boardId, Map.class).get("data");
		// The four fields are compared in this order: model, prompt, style and board id.
		assertEquals(List.of(MODEL, "Keep ships moving", "Short", boardId),
				Arrays.asList(data.get("modelId"), data.get("objectivePrompt"), data.get("objectiveStyle"), data.get("sessionBoardId")));
	}
}
