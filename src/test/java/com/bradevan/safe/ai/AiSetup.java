/*
 * Prepares each AI test class. It starts the application and, the first time only, starts a local
 * BedrockStandIn server and points the bedrock.endpoint property at it. It then creates a company
 * admin, signs that admin in on the caller's RestTemplate and saves an AI configuration that uses
 * MODEL. configure is public to the package, so a test can switch AI off by saving a blank model
 * id and then restore MODEL.
 */
package com.bradevan.safe.ai;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.User;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.BedrockStandIn;

/** The AI tests' start: the program, the Bedrock stand-in it reaches through bedrock.endpoint, a signed-in company admin. */
final class AiSetup {

	static final String MODEL = "anthropic.claude-stand-in";
	/**
	 * Set once the Bedrock server is running, so later test classes reuse that endpoint instead of
	 * starting another server on a new port.
	 */
	private static boolean bedrock;

	/**
	 * Synchronized because the bedrock flag is read and then set, and two classes starting at once
	 * could otherwise each start a server.
	 */
	static synchronized User start(RestTemplate rest, String email) throws Exception {
		TestApp.start();
		if (!bedrock) {
			// Port 0 lets the system pick a free port, and the port actually bound is read back
			// into the endpoint URL.
			System.setProperty("bedrock.endpoint", "http://127.0.0.1:" + BedrockStandIn.start(0).getAddress().getPort());
			bedrock = true;
		}
		User user = TestApp.newCompanyAdmin(email, "Secret#123");
		TestApp.signIn(rest, email, "Secret#123");
		// Runs after signIn because the save goes through the same RestTemplate and needs the
		// admin's signed-in session.
		configure(rest, MODEL);
		return user;
	}

	/** Saves the AI configuration (Bedrock settings and complimentary tokens) as the admin screen does. */
	static ResponseEntity<Map> configure(RestTemplate rest, String modelId) {
		Map<String, Object> bedrock = Map.of("accessKey", "AKIDSTANDIN", "secretKey", "stand-in-secret",
				"bedRockRegion", "us-east-1", "modelId", modelId, "region", "us-east-1");
		return rest.postForEntity(TestApp.base + "/admin/ai-config/save", Map.of("bedrock", bedrock, "tokens", 500000), Map.class);
	}
}
