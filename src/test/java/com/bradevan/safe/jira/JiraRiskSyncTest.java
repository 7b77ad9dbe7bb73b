/*
 * Builds one setup for the whole class: a Jira project with three issues, a basic-auth Jira
 * account, a sync config for Story issues of that project, and a risk register tied to that
 * config. It then imports the project by JQL and waits until the register holds three risks. Tests
 * read the register over HTTP through risks() and risk(key). They use waitFor because the import,
 * webhook processing and push-back all finish after the call that started them. Edits on the Jira
 * side are made directly in JiraStandIn; edits on the register go through the program.
 */
package com.bradevan.safe.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

import stubs.JiraStandIn;

/**
 * A Jira project with three issues imported into a board (a risk register synced with Jira), a change made in Jira
 * reaching it through the webhook, and an edit made in the program pushed back to Jira.
 */
public class JiraRiskSyncTest {

	private static JiraStandIn jira;
	private static RestTemplate rest;
	private static String registerId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		jira = new JiraStandIn().start(0);
		jira.project("RSK", "Risks");
		// Issues are created in this order, so the assertions expect keys RSK-1 to RSK-3; only
		// "Key person leaves" is In Progress, and the other two are To Do.
		for (String summary : new String[] { "Supplier late", "Budget cut", "Key person leaves" }) {
			jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "RSK"), "summary", summary,
					"issuetype", Map.of("name", "Story"), "status", Map.of("name", summary.startsWith("Key") ? "In Progress" : "To Do"))));
		}
		TestApp.newCompanyAdmin("jira-sync@example.com", "Secret#123");
		rest = TestApp.client();
		TestApp.signIn(rest, "jira-sync@example.com", "Secret#123");
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Sync Jira", "type", "jira",
				"url", jira.base, "username", "ann", "password", "secret", "isActive", true,
				"webhookURL", TestApp.base + "/webhook"), Map.class);
		String almId = (String) ((Map) saved.get("almAccount")).get("id");
		Map config = (Map) rest.postForObject(TestApp.base + "/configAndMapping/saveConfig", Map.of("title", "Jira risks",
				"almAccount", Map.of("id", almId), "jiraTypes", List.of("Story"), "jiraProjects", List.of(Map.of("key", "RSK")),
				"jiraLinkTypes", List.of()), Map.class).get("config");
		// The register needs a workflow, that workflow's first status and a risk matrix; the first
		// of each listed by get-all is used.
		Map all = rest.getForObject(TestApp.base + "/riskregister/get-all", Map.class);
		Map workflow = (Map) ((List) all.get("workFlows")).get(0);
		Map register = rest.postForObject(TestApp.base + "/riskregister/save/-1", Map.of("registerName", "Jira risks",
				"registerKey", "JRS", "configId", config.get("id"), "workflow", Map.of("id", workflow.get("id")),
				"status", Map.of("id", ((Map) ((List) workflow.get("statuses")).get(0)).get("id")),
				"riskMatrix", Map.of("id", ((Map) ((List) all.get("riskMatrices")).get(0)).get("id"))), Map.class);
		registerId = (String) register.get("id");
		// Starts the import with one custom sync group whose JQL selects the whole project; the
		// risks appear only later, so setup waits for them.
		rest.postForObject(TestApp.base + "/riskregister/resync-jira-risk", Map.of("syncId", "import", "almId", almId,
				"riskRegisterId", registerId, "syncGroups", List.of(Map.of("filterId", "all", "jql", "project = RSK", "custom", true))),
				Map.class);
		// Waits up to 30 s and ignores the result, so a slow import shows up as failing tests
		// rather than as a setup error.
		waitFor(() -> risks().size() == 3, 30);
	}

	@AfterClass
	public static void stop() {
		jira.stop();
	}

	/**
	 * Fetches the register's risk list again on every call, so waitFor conditions always see the
	 * current state.
	 */
	private static List<Map> risks() {
		Map details = rest.getForObject(TestApp.base + "/riskregister/get-details/" + registerId + "/-1/sessionBoard", Map.class);
		return (List<Map>) details.get("riskList");
	}

	/**
	 * Matches a risk by the jiraKey inside its jiraAttributes and returns null when none matches,
	 * so a caller's get() on the result then throws NullPointerException.
	 */
	private static Map risk(String jiraKey) {
		for (Map risk : risks()) {
			if (jiraKey.equals(((Map) risk.get("jiraAttributes")).get("jiraKey"))) {
				return risk;
			}
		}
		return null;
	}

	/**
	 * Checks the condition once a second for at most the given number of seconds, then checks once
	 * more and returns that result; for example, 20 gives at most 20 sleeps and 21 checks.
	 */
	private static boolean waitFor(Supplier<Boolean> condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds && !condition.get(); i++) {
			Thread.sleep(1000);
		}
		return condition.get();
	}

	@Test
	public void importsTheProjectsIssues() {
		assertEquals(3, risks().size());
		assertEquals("Key person leaves", risk("RSK-3").get("riskTitle"));
		assertEquals("In Progress", ((Map) risk("RSK-3").get("status")).get("title"));
	}

	@Test
	public void changeInJiraReachesTheBoardThroughTheWebhook() throws Exception {
		jira.editIssue("RSK-2", Map.of("summary", "Budget cut by half"));
		// the program picks up received webhooks every webhook.scheduler.rate (60 s)
		assertTrue(waitFor(() -> "Budget cut by half".equals(risk("RSK-2").get("riskTitle")), 120));
	}

	@Test
	public void editInTheProgramIsPushedToJira() throws Exception {
		Map risk = risk("RSK-1");
		Map<String, Object> edit = new HashMap<>();
		// The edit carries the risk's id, a new title, the unchanged status and a metaMap JSON
		// string with an empty jiraJson.
		edit.put("id", risk.get("id"));
		edit.put("riskTitle", "Supplier two weeks late");
		edit.put("status", risk.get("status"));
		edit.put("metaMap", new Gson().toJson(Map.of("jiraJson", "{}")));
		rest.postForObject(TestApp.base + "/riskregister/save-risk", edit, Map.class);
		// The push to Jira finishes after save-risk answers, so the issue summary is polled for up
		// to 20 s.
		assertTrue(waitFor(() -> "Supplier two weeks late".equals(((Map) jira.issue("RSK-1").get("fields")).get("summary")), 20));
	}
}
