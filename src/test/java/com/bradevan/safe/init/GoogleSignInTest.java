/*
 * Checks sign-in through /login/google against a local GoogleStandIn server. Setup starts that
 * server and sets the three Google address properties. It then makes the running sign-in filter
 * use those addresses: a fresh getGoogleClient call rereads them, and reflection sets the
 * user-info URL inside the filter's token services. The tests follow the redirect chain by hand
 * and check where it lands: "/" with a working session for a known user, or /welcome with
 * encrypted sign-up details for an unknown e-mail.
 */
package com.bradevan.safe.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.utils.EncDecUtility;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.List;

import javax.servlet.Filter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.CompositeFilter;

import stubs.GoogleStandIn;

/**
 * Signing in through /login/google against the Google stand-in: a company's user lands signed in as that
 * user; an e-mail the program does not know goes to sign-up (/welcome) with the Google name and e-mail.
 */
public class GoogleSignInTest {

	private static HttpServer google;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("google-user@example.com", "Secret#123");
		// Port 0 picks a free port, and the real port is read back for the addresses.
		google = GoogleStandIn.start(0);
		String base = "http://127.0.0.1:" + google.getAddress().getPort();
		System.setProperty("google.auth.url", base + "/o/oauth2/v2/auth");
		System.setProperty("google.token.url", base + "/oauth2/v4/token");
		System.setProperty("google.userinfo.url", base + "/oauth2/v3/userinfo");
		// The program read Google's addresses when it started (once a test run): its sign-in filter's client
		// reads them again here; its user-info service kept the address it was made with, so that one is set.
		ClientResources resources = TestApp.bean(WebSecurityConfiguration.class).google();
		resources.getGoogleClient();
		for (SecurityFilterChain chain : TestApp.bean(FilterChainProxy.class).getFilterChains()) {
			for (Filter filter : chain.getFilters()) {
				// Every CompositeFilter in every chain is patched. The Google filter is taken to
				// be the first entry of its private "filters" list, whose token services get the
				// user-info URL that the resource now reports.
				if (filter instanceof CompositeFilter) {
					Object googleFilter = ((List<?>) ReflectionTestUtils.getField(filter, "filters")).get(0);
					ReflectionTestUtils.setField(ReflectionTestUtils.getField(googleFilter, "tokenServices"),
							"userInfoEndpointUrl", resources.getGoogleResource().getUserInfoUri());
				}
			}
		}
	}

	@AfterClass
	public static void stop() {
		// Stops the server immediately, with no grace delay.
		google.stop(0);
	}

	@Test
	public void companyUserSignsInThroughGoogle() {
		RestTemplate rest = TestApp.client();
		// Landing on "/" after the last redirect is the signed-in case, and the guarded route then
		// confirms the session.
		assertEquals("/", signInWithGoogle(rest, "google-user@example.com").getPath());
		ResponseEntity<String> me = rest.getForEntity(TestApp.base + "/plan/userInfo", String.class);
		assertEquals(HttpStatus.OK, me.getStatusCode());
		assertTrue(me.getBody().contains("google-user@example.com"));
	}

	@Test
	public void unknownEmailGoesToSignUp() {
		URI landed = signInWithGoogle(TestApp.client(), "google-stranger@example.com");
		assertEquals("/welcome", landed.getPath());
		// The query is "signupinfo=" followed by an encrypted value, so the prefix is removed
		// before decrypting. The expected name is the part of the e-mail before the "@".
		String info = EncDecUtility.decryptSimple(landed.getQuery().substring("signupinfo=".length()));
		assertTrue(info, info.contains("google-stranger@example.com") && info.contains("\"name\":\"google-stranger\""));
	}

	/** /login/google, the stand-in's authorization for the user named, back to /login/google: where it lands. */
	private static URI signInWithGoogle(RestTemplate rest, String email) {
		URI toGoogle = rest.getForEntity(TestApp.base + "/login/google", String.class).getHeaders().getLocation();
		URI back = rest.getForEntity(URI.create(toGoogle + "&login_hint=" + email), String.class).getHeaders().getLocation();
		return rest.getForEntity(back, String.class).getHeaders().getLocation();
	}
}
