/*
 * Calls the PUT sign-up routes with a cookie-less client and checks the JSON answers and the
 * stored user. It then signs up a whole company through SignUpStandIn.main, signs its admin in and
 * walks the planning routes. Those steps are user info, then metadata for a workflow and
 * workspace, then creation of a board with one team and one container.
 */
package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.repository.UserRepository;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

import stubs.SignUpStandIn;

/**
 * The sign-up routes PUT /username/{check|new}: no session needed; an empty e-mail is refused by the check. A company
 * signed up by the sign-up stand-in from the shell: its admin signs in and creates a PI board.
 */
public class SignUpTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void emptyEmailIsRefused() {
		RestTemplate rest = TestApp.client();
		// An empty JSON object carries no e-mail at all, which the check answers with an Invalid
		// email message.
		String answer = rest.exchange(TestApp.base + "/username/check", HttpMethod.PUT, InvitationTest.json("{}"), String.class).getBody();
		assertTrue(answer, answer.contains("Invalid email"));
	}

	@Test
	public void newUserSignsUp() {
		RestTemplate rest = TestApp.client();
		String answer = rest.exchange(TestApp.base + "/username/new", HttpMethod.PUT,
				InvitationTest.json("{\"userName\":\"acc-signup@example.com\",\"email\":\"acc-signup@example.com\"}"), String.class).getBody();
		assertTrue(answer, answer.contains("\"success\":true"));
		// The user is looked up case-insensitively by user name to confirm it was stored.
		assertNotNull(TestApp.bean(UserRepository.class).findByUserNameIgnoreCase("acc-signup@example.com"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void companySignedUpFromTheShellCreatesAPiBoard() {
		SignUpStandIn.main(new String[] { "acc-founder@example.com", "Secret#123", "Harbour Works" });
		RestTemplate rest = TestApp.client();
		// A successful login answers FOUND because the client does not follow the redirect.
		assertEquals(HttpStatus.FOUND, TestApp.signIn(rest, "acc-founder@example.com", "Secret#123"));
		// Called first with the new session and its answer ignored; the metadata and board calls
		// follow it.
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map<String, Object> meta = rest.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		// The first workflow serves both items and sub-items, and the workspace comes from the
		// first access role.
		String workFlow = (String) ((List<Map<String, Object>>) meta.get("workFlow")).get(0).get("id");
		Map<String, Object> workSpace = (Map<String, Object>) ((List<Map<String, Object>>) meta.get("accessRoles")).get(0).get("workSpace");
		// Map.of and List.of reject null values, so a missing workspace id or workflow id fails
		// here with an exception.
		Map<String, Object> board = rest.postForObject(TestApp.base + "/plan/create/session", Map.of("title", "Harbour PI 1",
				"workSpaceId", workSpace.get("id"), "itemWorkFlowId", workFlow, "subItemWorkFlowId", workFlow,
				"teams", List.of(Map.of("title", "Cranes")), "containers", List.of(Map.of("title", "Sprint 1"))), Map.class);
		// The board's own JSON is the failure message.
		assertNotNull(String.valueOf(board), board.get("id"));
	}
}
