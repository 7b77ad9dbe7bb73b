/*
 * Connects a company's Jira account to a Jira server started in start with one project, CON, and
 * checks the results. These include webhook registration, the project and board lists, an OAuth
 * account whose token is refreshed, a sprint import done in the background and polled through
 * /poll, a clear error for an unreachable URL, and the /jira routes. start saves a basic-auth
 * account and keeps its id in almId, which most tests put into route paths. The Jira server is
 * stopped once all tests have run.
 */
package com.bradevan.safe.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;

import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;

import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import stubs.JiraStandIn;

/** Connecting a Jira account (basic auth) on the Jira stand-in, browsing its projects and boards, and the /jira routes. */
public class JiraConnectionTest {

	private static JiraStandIn jira;
	private static RestTemplate rest;
	private static String userId;
	private static String almId;
	/**
	 * Kept for repository calls made outside a request, which read the tenant from the thread
	 * context.
	 */
	private static String tenant;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		jira = new JiraStandIn().start(0);
		jira.project("CON", "Connect");
		User user = TestApp.newCompanyAdmin("jira-connect@example.com", "Secret#123");
		userId = user.getId();
		tenant = user.getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "jira-connect@example.com", "Secret#123");
		// The account is saved with a webhookURL; connectingRegistersTheWebhookInJira checks what
		// the program registered from it.
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Connect Jira", "type", "jira",
				"url", jira.base, "username", "ann", "password", "secret", "isActive", true,
				"webhookURL", TestApp.base + "/webhook"), Map.class);
		// The answer wraps the saved account under "almAccount".
		almId = (String) ((Map) saved.get("almAccount")).get("id");
	}

	@AfterClass
	public static void stop() {
		jira.stop();
	}

	@Test
	public void connectingRegistersTheWebhookInJira() {
		// The registered URL is the webhookURL plus "/" plus the account id, so each account's
		// events arrive on their own path.
		assertTrue(jira.webhooks().stream().anyMatch(hook -> (TestApp.base + "/webhook/" + almId).equals(hook.get("url"))));
	}

	@Test
	public void listsProjectsAndBoardsOfTheAccount() {
		List projects = rest.getForObject(TestApp.base + "/alm/projectList/" + almId, List.class);
		// The project list holds a map per project, and the one project created in start is first.
		assertEquals("CON", ((Map) projects.get(0)).get("key"));
		String boards = rest.getForObject(TestApp.base + "/alm/boardList/" + almId + "/CON", String.class);
		assertTrue(boards, boards.contains("CON board"));
	}

	@Test
	public void oauthAccountCallsJiraAndRefreshesItsToken() {
		// grant hands back the access token at index 0 and the refresh token at index 1.
		String[] tokens = jira.grant("safe-app", "app-secret", "ann");
		// The token is saved as OAuth 2.0 and expires in an hour, so the first list call uses it
		// as it is.
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "OAuth Jira", "type", "jira",
				"url", jira.base, "username", "ann", "clientId", "safe-app", "secretKey", "app-secret", "isActive", true,
				"jiraOauthToken", Map.of("serverAuthType", "AUTH_2_0", "accessToken", tokens[0], "refreshToken", tokens[1],
						"expiresAt", LocalDateTime.now().plusHours(1).toString())), Map.class);
		String id = (String) ((Map) saved.get("almAccount")).get("id");
		assertEquals("CON", ((Map) rest.getForObject(TestApp.base + "/alm/projectList/" + id, List.class).get(0)).get("key"));
		AlmAccountRepository accounts = TestApp.bean(AlmAccountRepository.class);
		// findById and save run outside a request, so the tenant is put on the thread under
		// apiKeyTenant and cleared at the end.
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", tenant));
		AlmAccount account = accounts.findById(id);
		// Moving the expiry one minute into the past and saving it forces the next call to refresh
		// first.
		account.getJiraOauthToken().setExpiresAt(LocalDateTime.now().minusMinutes(1).toString());
		accounts.save(account);
		assertEquals("CON", ((Map) rest.getForObject(TestApp.base + "/alm/projectList/" + id, List.class).get(0)).get("key"));
		// A stored access token that differs from the granted one shows the refresh ran and its
		// result was saved.
		assertTrue(!tokens[0].equals(accounts.findById(id).getJiraOauthToken().getAccessToken()));
		UserContextDTO.setInLocalThread(null);
	}

	@Test
	public void importsTheSprintsOfABoard() throws Exception {
		String self = (String) ((Map) rest.getForObject(TestApp.base + "/alm/boardList/" + almId + "/CON", List.class).get(0)).get("self");
		// The board id is the last path segment of the board's self link, e.g. ".../board/7" gives
		// "7".
		String boardId = self.substring(self.lastIndexOf('/') + 1);
		HttpHeaders jiraUser = new HttpHeaders();
		// Calls Jira directly with the account's own credentials, using HTTP Basic (Base64 of
		// "ann:secret").
		jiraUser.set("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes()));
		new RestTemplate().postForObject(jira.base + "/rest/agile/1.0/sprint", new HttpEntity<>(Map.of("name", "Sprint 1",
				"originBoardId", Integer.parseInt(boardId)), jiraUser), Map.class);
		// Starts the sprint import under the sync id sprints-con, which is the key the poll route
		// is then asked about.
		rest.getForObject(TestApp.base + "/alm/sprintList/sprints-con/" + almId + "/" + boardId + "/none", String.class);
		Map poll = null;
		// Polls every 500 ms, up to 20 times (about 10 s), and stops once status is 0; if it never
		// is, poll keeps the last answer.
		for (int i = 0; i < 20 && (poll == null || !Integer.valueOf(0).equals(poll.get("status"))); i++) {
			Thread.sleep(500);
			poll = rest.getForObject(TestApp.base + "/poll/sprints-con", Map.class);
		}
		List sprints = (List) ((Map) poll.get("data")).get("jiraBoardSprints");
		assertEquals("Sprint 1", ((Map) sprints.get(0)).get("name"));
	}

	@Test
	public void wrongJiraUrlGivesClearError() {
		// The route must answer 400 with a readable almErrorMessage instead of passing on the
		// connection failure.
		ResponseEntity<Map> answer = rest.exchange(TestApp.base + "/alm/userconnect/" + userId, HttpMethod.PUT,
				new HttpEntity<>(Map.of("url", "http://127.0.0.1:1", "username", "ann", "password", "secret")), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, answer.getStatusCode());
		assertEquals("Limited or No Connectivity", answer.getBody().get("almErrorMessage"));
	}

	@Test
	public void jiraTestRouteCallsJira() {
		// /jira/get takes a REST path relative to baseurl together with credentials, and returns
		// Jira's answer as text under "response".
		Map answer = rest.postForObject(TestApp.base + "/jira/get", Map.of("url", "rest/api/2/myself",
				"jiraCredentials", Map.of("baseurl", jira.base, "username", "ann", "password", "secret")), Map.class);
		assertTrue(String.valueOf(answer.get("response")).contains("\"name\":\"ann\""));
	}

	@Test
	public void jiraTestRouteCallsOnlyTheCompanysJira() {
		// A second company's admin sends the same base URL and credentials, which belong to the
		// first company's account, and must get 400.
		TestApp.newCompanyAdmin("jira-other@example.com", "Secret#123");
		RestTemplate other = TestApp.client();
		TestApp.signIn(other, "jira-other@example.com", "Secret#123");
		ResponseEntity<Map> answer = other.postForEntity(TestApp.base + "/jira/get", Map.of("url", "rest/api/2/myself",
				"jiraCredentials", Map.of("baseurl", jira.base, "username", "ann", "password", "secret")), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, answer.getStatusCode());
	}

	@Test
	public void jiraTestRouteShowsAFailedDelete() {
		// The key CON-404 is never created in these tests, and the route surfaces Jira's failed
		// delete as 500.
		ResponseEntity<Map> answer = rest.postForEntity(TestApp.base + "/jira/delete", Map.of("url", "rest/api/2/issue/CON-404",
				"jiraCredentials", Map.of("baseurl", jira.base, "username", "ann", "password", "secret")), Map.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, answer.getStatusCode());
	}

	@Test
	public void looksUpIssuesByTheirKeys() {
		Map issue = jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "CON"), "summary", "Key lookup",
				"issuetype", Map.of("name", "Story"))));
		// Built only in memory and never saved, holding just the URL and credentials that
		// getIssuesByKeys uses.
		AlmAccount account = new AlmAccount();
		account.setUrl(jira.base);
		account.setUsername("ann");
		account.setPassword("secret");
		// Called on the bean directly; the answer is Jira's search result as text.
		String found = TestApp.bean(JiraUtils.class).getIssuesByKeys((String) issue.get("key"), account);
		assertTrue(found, found.contains("Key lookup"));
	}
}
