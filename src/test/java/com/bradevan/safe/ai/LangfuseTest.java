/*
 * Checks that AI calls are traced and that user feedback is scored through Langfuse, using a local
 * LangfuseStandIn server. Setup writes that server's host and keys into the stored third-party
 * configuration, and teardown removes them. One test makes a dependency-generation call, finds its
 * trace by the returned aiTraceId and posts a score for it. The other checks that a score name
 * outside the accepted set is refused.
 */
package com.bradevan.safe.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;

import com.google.gson.JsonObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.LangfuseStandIn;

/** AI calls traced in Langfuse's stand-in, and user feedback scored on a trace through /langfuse/score. */
public class LangfuseTest {

	private static RestTemplate rest;

	@BeforeClass
	public static void start() throws Exception {
		rest = TestApp.client();
		AiSetup.start(rest, "ai-langfuse@example.com");
		// With the legacy driver, update with an empty query changes only the first matching
		// document and does not insert one, so a thirdPartyAppConfig document must already exist.
		String host = "http://127.0.0.1:" + LangfuseStandIn.start(0).getAddress().getPort();
		config().update(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("langfuseConfig",
				new BasicDBObject("host", host).append("publicKey", "pk-lf-stand-in").append("secretKey", "sk-lf-stand-in"))));
	}

	@AfterClass
	public static void stop() {
		// $unset removes langfuseConfig so later test classes run without tracing.
		config().update(new BasicDBObject(), new BasicDBObject("$unset", new BasicDBObject("langfuseConfig", "")));
	}

	private static DBCollection config() {
		return TestApp.bean(MongoTemplate.class).getCollection("thirdPartyAppConfig");
	}

	@Test
	public void aiCallIsTracedAndScored() throws Exception {
		ResponseEntity<Map> reply = rest.postForEntity(TestApp.base + "/dependencies/ai/generate-dependency-content",
				Map.of("sourceItem", Map.of("title", "Data Lake Ingest"), "targetItems", List.of("Churn Dashboard")), Map.class);
		String traceId = (String) reply.getBody().get("aiTraceId");
		// The server's traces map is keyed by trace id, so the id returned in the reply selects
		// the recorded trace.
		JsonObject trace = LangfuseStandIn.traces.get(traceId);
		assertEquals("Dependency AI Generation", trace.get("name").getAsString());
		assertTrue(trace.toString().contains("Bedrock LLM Call"));

		ResponseEntity<Map> score = rest.postForEntity(TestApp.base + "/langfuse/score",
				Map.of("traceId", traceId, "name", "thumbs_up", "value", 1), Map.class);
		assertEquals(HttpStatus.OK, score.getStatusCode());
		// Checks the same trace object up to 50 times, 100 ms apart, about five seconds in all,
		// until it holds a score.
		for (int i = 0; i < 50 && trace.getAsJsonArray("scores").size() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("thumbs_up", trace.getAsJsonArray("scores").get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void unknownScoreNameIsRefused() {
		ResponseEntity<Map> score = rest.postForEntity(TestApp.base + "/langfuse/score",
				Map.of("traceId", "0123456789abcdef0123456789abcdef0123", "name", "stars", "value", 5), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, score.getStatusCode());
		assertEquals("Invalid score name", score.getBody().get("error"));
	}
}
