/*
 * Calls two open routes with a cookie-less client and checks their status. The version text is
 * compared with the app.version property of the running context.
 */
package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The open routes /app/version and /app/health answer without a session. */
public class AppStatusTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void versionAnswers() {
		ResponseEntity<String> answer = TestApp.client().getForEntity(TestApp.base + "/app/version", String.class);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		// The expected value comes from the app's own Environment, so the test holds for any
		// configured version.
		assertEquals(TestApp.bean(org.springframework.core.env.Environment.class).getProperty("app.version"), answer.getBody());
	}

	@Test
	public void healthAnswersWithDatabaseUp() {
		assertEquals(HttpStatus.OK, TestApp.client().getForEntity(TestApp.base + "/app/health", String.class).getStatusCode());
	}
}
