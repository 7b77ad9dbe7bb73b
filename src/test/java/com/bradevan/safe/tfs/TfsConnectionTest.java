/*
 * Runs against a live TestApp and a local AzureDevOpsStandIn server, both started once in the
 * class setup. The setup creates organisation contoso with project Fabrikam, creates and signs in
 * a company admin, and keeps the signed-in RestTemplate, the organisation URL and the project id
 * in static fields that every test reads. Each test that needs an ALM account saves its own rather
 * than sharing one. It then passes the returned account id to the project-listing, linking or
 * complete-URL routes.
 */
package com.bradevan.safe.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.alm.jira.TFSUtils;

import com.google.gson.Gson;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

import stubs.AzureDevOpsStandIn;

/**
 * Connecting an Azure DevOps organisation (PAT over basic auth) on the stand-in, listing its projects, and linking one to a
 * configuration, which builds the project's workflow from its work-item states.
 */
public class TfsConnectionTest {

	private static AzureDevOpsStandIn azure;
	private static RestTemplate rest;
	private static String orgUrl;
	private static String projectId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		azure = new AzureDevOpsStandIn().start(0);
		// Points the TFSUtils bean's vsspsUrl field at the AzureDevOpsStandIn base address, so any
		// request the application builds from that field reaches the local server; it runs after
		// TestApp.start(), which the bean lookup follows.
		ReflectionTestUtils.setField(TestApp.bean(TFSUtils.class), "vsspsUrl", azure.base);
		orgUrl = azure.organization("contoso");
		// The id of Fabrikam is kept because the linking test sends it as tfsProjectId.
		projectId = (String) azure.project("contoso", "Fabrikam").get("id");
		// The email and password here must match the signIn call two lines below.
		TestApp.newCompanyAdmin("tfs-connect@example.com", "Secret#123");
		// Every test uses this one signed-in client for the application's /admin, /releasetrain,
		// /configAndMapping and /pi routes.
		rest = TestApp.client();
		TestApp.signIn(rest, "tfs-connect@example.com", "Secret#123");
	}

	@AfterClass
	public static void stop() {
		azure.stop();
	}

	@Test
	public void connectsOrganisationAndListsItsProjects() {
		// tfsAuth reports its outcome in the body's statusCode: 200 here for a known organisation,
		// 404 in wrongOrganisationGivesClearError for an unknown one.
		Map auth = rest.postForObject(TestApp.base + "/admin/tfsAuth", Map.of("url", orgUrl, "userName", "ann", "password", "pat-1"), Map.class);
		assertEquals(200, auth.get("statusCode"));
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Contoso", "type", "tfs",
				"url", orgUrl, "username", "ann", "password", "pat-1", "isActive", true), Map.class);
		// The save answers with the stored account under almAccount, and its id is the path
		// segment of load-tfs-projects.
		String almId = (String) ((Map) saved.get("almAccount")).get("id");
		Map projects = rest.getForObject(TestApp.base + "/releasetrain/load-tfs-projects/" + almId, Map.class);
		// tfsProjects is compared as text, so the check passes if the project name appears
		// anywhere in its string form.
		assertTrue(String.valueOf(projects.get("tfsProjects")).contains("Fabrikam"));
	}

	@Test
	public void projectCreatedThroughTheStandInsRouteIsListed() {
		// A separate RestTemplate with basic auth as ann with PAT pat-1 creates project Harbour
		// directly on the server, bypassing the application, so Harbour can only show up in the
		// listing below if it is read from the server.
		RestTemplate user = new RestTemplate();
		user.getInterceptors().add(new BasicAuthorizationInterceptor("ann", "pat-1"));
		user.postForObject(orgUrl + "/_apis/projects?api-version=7.0", Map.of("name", "Harbour"), Map.class);
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Contoso harbour", "type", "tfs",
				"url", orgUrl, "username", "ann", "password", "pat-1", "isActive", true), Map.class);
		String almId = (String) ((Map) saved.get("almAccount")).get("id");
		Map projects = rest.getForObject(TestApp.base + "/releasetrain/load-tfs-projects/" + almId, Map.class);
		// The whole answer is the assertion message, so a failure shows what the route returned.
		assertTrue(String.valueOf(projects), String.valueOf(projects.get("tfsProjects")).contains("Harbour"));
	}

	@Test
	public void expiredOAuthTokenIsRefreshedAtTheTokenEndpoint() {
		// grant returns the access token first and the refresh token second, which is how they are
		// placed in azureOAuthToken below.
		String[] tokens = azure.grant("ann");
		// authType Auth with an azureOAuthToken replaces user name and PAT, and expiresAt five
		// minutes in the past makes the token already expired on the first project load.
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Contoso OAuth", "type", "tfs",
				"url", orgUrl, "authType", "Auth", "secretKey", "app-secret", "isActive", true, "azureOAuthToken", Map.of("accessToken",
						tokens[0], "refreshToken", tokens[1], "expiresAt", LocalDateTime.now().minusMinutes(5).toString())), Map.class);
		String almId = (String) ((Map) saved.get("almAccount")).get("id");
		Map projects = rest.getForObject(TestApp.base + "/releasetrain/load-tfs-projects/" + almId, Map.class);
		assertTrue(String.valueOf(projects), String.valueOf(projects.get("tfsProjects")).contains("Fabrikam"));
		// A second load must still list Fabrikam once the first load has handled the expired
		// token.
		Map again = rest.getForObject(TestApp.base + "/releasetrain/load-tfs-projects/" + almId, Map.class);
		assertTrue(String.valueOf(again), String.valueOf(again.get("tfsProjects")).contains("Fabrikam"));
	}

	@Test
	public void linkingAProjectToAConfigurationBuildsItsWorkflow() throws Exception {
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Contoso risks", "type", "tfs",
				"url", orgUrl, "username", "ann", "password", "pat-1", "isActive", true), Map.class);
		String almId = (String) ((Map) saved.get("almAccount")).get("id");
		Map config = (Map) rest.postForObject(TestApp.base + "/configAndMapping/saveConfig", Map.of("title", "Contoso risks",
				"almAccount", Map.of("id", almId)), Map.class).get("config");
		// The poll below uses link-fabrikam, the part of this syncId after the #.
		rest.postForObject(TestApp.base + "/configAndMapping/linkTfsProject", Map.of("almId", almId, "tfsProjectId", projectId,
				"configId", config.get("id"), "syncId", "link#link-fabrikam"), Map.class);
		Map poll = null;
		// Polls at most 20 times, 500 ms apart (about 10 s), until status equals Integer 0; if
		// that never happens, the last answer is still parsed below.
		for (int i = 0; i < 20 && (poll == null || !Integer.valueOf(0).equals(poll.get("status"))); i++) {
			Thread.sleep(500);
			poll = rest.getForObject(TestApp.base + "/poll/link-fabrikam", Map.class);
		}
		// content is a JSON string whose requestParam is itself a JSON string, so it is parsed
		// twice to reach project.workFlow.
		Map content = new Gson().fromJson((String) poll.get("content"), Map.class);
		Map workflow = (Map) ((Map) new Gson().fromJson((String) content.get("requestParam"), Map.class).get("project")).get("workFlow");
		// The workflow title is workflow- followed by the project name, and Active must be among
		// its statuses.
		assertEquals("workflow-Fabrikam", workflow.get("title"));
		assertTrue(((List<Map>) workflow.get("statuses")).stream().anyMatch(status -> "Active".equals(status.get("title"))));
	}

	@Test
	public void completeUrlStaysOnTheAccountsOwnServer() throws Exception {
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Contoso own", "type", "tfs",
				"url", orgUrl, "username", "ann", "password", "pat-1", "isActive", true), Map.class);
		String almId = (String) ((Map) saved.get("almAccount")).get("id");
		// A URL on the account's own organisation is fetched with the account's credentials and
		// must return the project list in response.
		Map own = rest.postForObject(TestApp.base + "/pi/hit-tfs-complete-url", Map.of("method", "get", "almAccountId", almId,
				"url", orgUrl + "/_apis/projects?api-version=7.0"), Map.class);
		assertTrue(String.valueOf(own), String.valueOf(own.get("response")).contains("Fabrikam"));
		// A second server with organisation tailspin and project Wingtip gives a URL outside the
		// account. The answer is read as a String so that an error body can still be checked.
		AzureDevOpsStandIn second = new AzureDevOpsStandIn().start(0);
		try {
			String secondOrg = second.organization("tailspin");
			second.project("tailspin", "Wingtip");
			String elsewhere = rest.postForObject(TestApp.base + "/pi/hit-tfs-complete-url", Map.of("method", "get", "almAccountId",
					almId, "url", secondOrg + "/_apis/projects?api-version=7.0"), String.class);
			// Wingtip must not come back from the second server; finally stops that server even
			// when the assertion fails.
			assertFalse(elsewhere, String.valueOf(elsewhere).contains("Wingtip"));
		} finally {
			second.stop();
		}
	}

	@Test
	public void wrongOrganisationGivesClearError() {
		// The organisation path /nowhere was never created on the server, and tfsAuth must answer
		// it with statusCode 404.
		Map auth = rest.postForObject(TestApp.base + "/admin/tfsAuth", Map.of("url", azure.base + "/nowhere", "userName", "ann",
				"password", "pat-1"), Map.class);
		assertEquals(404, auth.get("statusCode"));
	}
}
