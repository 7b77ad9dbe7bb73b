/*
 * Checks sign-in through the login form against one company admin. TestApp.signIn posts the
 * credentials on a fresh client, and /plan/userInfo shows whether the session was accepted. A
 * third test sends HTTP Basic credentials for sysadmin with a wrong password and expects 401.
 */
package com.bradevan.safe.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Signing in through the login form: the right password reaches a guarded route, a wrong one is refused. */
public class SignInTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("signin@example.com", "Secret#123");
	}

	@Test
	public void signedInUserReachesGuardedRoute() {
		RestTemplate rest = TestApp.client();
		// A successful form login answers 302 FOUND, which signIn returns as its status.
		assertEquals(HttpStatus.FOUND, TestApp.signIn(rest, "signin@example.com", "Secret#123"));
		ResponseEntity<String> me = rest.getForEntity(TestApp.base + "/plan/userInfo", String.class);
		assertEquals(HttpStatus.OK, me.getStatusCode());
		assertTrue(me.getBody().contains("signin@example.com"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "signin@example.com", "wrong");
		ResponseEntity<String> guarded = rest.getForEntity(TestApp.base + "/plan/userInfo", String.class);
		// Only the absence of 200 is required, because a refused session may be redirected or
		// rejected.
		assertTrue(guarded.getStatusCode() != HttpStatus.OK);
	}

	@Test
	public void builtInAdminNameWithWrongPasswordIsRefused() {
		HttpHeaders headers = new HttpHeaders();
		// Basic authentication carries base64 of "user:password", here the name sysadmin with a
		// wrong password, and must get 401 rather than a redirect.
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString("sysadmin:wrong".getBytes()));
		ResponseEntity<String> guarded = TestApp.client().exchange(TestApp.base + "/plan/userInfo", HttpMethod.GET,
				new HttpEntity<>(headers), String.class);
		assertEquals(HttpStatus.UNAUTHORIZED, guarded.getStatusCode());
	}
}
