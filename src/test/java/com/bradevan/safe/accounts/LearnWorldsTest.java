package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.LearnWorldsStandIn;

/** /learnworlds/sso signs the user in to the school configured in thirdPartyAppConfig (the LearnWorlds stand-in). */
public class LearnWorldsTest {

	private static LearnWorldsStandIn school;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		school = new LearnWorldsStandIn(0, "acc-client", "acc-token");
		DBObject config = new BasicDBObject("baseUrl", school.getBaseUrl()).append("clientId", "acc-client").append("appToken", "acc-token");
		DBCollection configs = TestApp.bean(MongoTemplate.class).getCollection("thirdPartyAppConfig");
		// The app may already hold a config document. It is updated in place with $set so only one
		// document exists, and insert is used only when the collection is empty.
		DBObject first = configs.findOne();
		if (first == null) {
			configs.insert(new BasicDBObject("learnWorldsConfig", config));
		} else {
			configs.update(new BasicDBObject("_id", first.get("_id")), new BasicDBObject("$set", new BasicDBObject("learnWorldsConfig", config)));
		}
		TestApp.newCompanyAdmin("acc-learner@example.com", "Secret#123");
	}

	@AfterClass
	public static void stop() {
		school.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void userIsSignedInToSchool() {
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "acc-learner@example.com", "Secret#123");
		ResponseEntity<Map> answer = rest.getForEntity(TestApp.base + "/learnworlds/sso", Map.class);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		String loginUrl = (String) answer.getBody().get("loginUrl");
		assertTrue(loginUrl, loginUrl.startsWith(school.getBaseUrl() + "/sso/login?token="));
		assertEquals("acc-learner@example.com", school.getLogins().get(loginUrl.substring(loginUrl.indexOf('=') + 1)).get("email"));
	}

	@Test
	public void anonymousCallerIsNotSignedIn() {
		ResponseEntity<String> answer = TestApp.client().getForEntity(TestApp.base + "/learnworlds/sso", String.class);
		// Only checks that the status is not 200: the client neither follows redirects nor throws,
		// so a redirect or an error status both pass.
		assertTrue(answer.getStatusCode() != HttpStatus.OK);
	}
}
