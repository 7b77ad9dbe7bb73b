package com.bradevan.safe.accounts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.repository.UserRepository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/** The sign-up routes PUT /username/{check|new}: no session needed; an empty e-mail is refused by the check. */
public class SignUpTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void emptyEmailIsRefused() {
		RestTemplate rest = TestApp.client();
		String answer = rest.exchange(TestApp.base + "/username/check", HttpMethod.PUT, InvitationTest.json("{}"), String.class).getBody();
		assertTrue(answer, answer.contains("Invalid email"));
	}

	@Test
	public void newUserSignsUp() {
		RestTemplate rest = TestApp.client();
		String answer = rest.exchange(TestApp.base + "/username/new", HttpMethod.PUT,
				InvitationTest.json("{\"userName\":\"acc-signup@example.com\",\"email\":\"acc-signup@example.com\"}"), String.class).getBody();
		assertTrue(answer, answer.contains("\"success\":true"));
		assertNotNull(TestApp.bean(UserRepository.class).findByUserNameIgnoreCase("acc-signup@example.com"));
	}
}
