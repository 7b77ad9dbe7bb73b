package com.bradevan.safe.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.service.WebHookSyncService;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

import stubs.AzureDevOpsStandIn;

/**
 * An Azure DevOps project with three work items synced into a release train's backlog, a change made in Azure DevOps
 * arriving through the service hook at /tfswebhook, and an edit made in the program pushed back.
 */
public class TfsSyncTest {

	private static AzureDevOpsStandIn azure;
	private static RestTemplate rest;
	private static String trainId;
	private static String almId;
	private static String projectId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		azure = new AzureDevOpsStandIn().start(0);
		ReflectionTestUtils.setField(TestApp.bean(TFSUtils.class), "vsspsUrl", azure.base);
		String orgUrl = azure.organization("tailspin");
		projectId = (String) azure.project("tailspin", "Toys").get("id");
		for (String title : new String[] { "Checkout page", "Gift cards", "Wish list" }) {
			azure.createWorkItem("tailspin", "Toys", "User Story", Map.of("System.Title", title));
		}
		Company company = TestApp.newCompanyAdmin("tfs-sync@example.com", "Secret#123").getUserCompanies().get(0).getCompany();
		// The company URL is set to the test server's base URL and saved before signing in.
		company.setUrl(TestApp.base);
		TestApp.bean(CompanyRepository.class).save(company);
		rest = TestApp.client();
		TestApp.signIn(rest, "tfs-sync@example.com", "Secret#123");
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Tailspin", "type", "tfs",
				"url", orgUrl, "username", "ann", "password", "pat-1", "isActive", true), Map.class);
		almId = (String) ((Map) saved.get("almAccount")).get("id");
		// One level, "Stories" at level 1, mapped for this account to the work item type User
		// Story with no link types. backlogLevel "1" below refers to this level.
		Map hierarchy = (Map) rest.postForObject(TestApp.base + "/releasetrain/save/alm-hierarchy", Map.of("title", "Toys levels",
				"linkedAlmAccounts", List.of(almId), "hierarchyLevels", List.of(Map.of("title", "Stories", "level", 1,
						"almHierarchyLevelMappings", List.of(Map.of("almAccountId", almId, "tfsWorkItemTypes", List.of(Map.of("name", "User Story")),
								"tfsItemLinkTypes", List.of()))))), Map.class).get("backlogHierarchy");
		Map train = (Map) rest.postForObject(TestApp.base + "/admin/save/workspace", Map.of("title", "Toys train", "level", 0,
				"linkedAlmHierarchy", hierarchy.get("id")), Map.class).get("workSpace");
		trainId = (String) train.get("id");
		rest.postForObject(TestApp.base + "/releasetrain/link-tfs-project", Map.of("tfsProjectId", projectId, "almId", almId,
				"syncId", "link-toys", "releaseTrainKey", String.valueOf(train.get("key"))), Map.class);
		waitFor(() -> azure.subscriptions("tailspin").size() == 3, 30);
		String filter = new Gson().toJson(Map.of("name", "Toys stories", "isWiql", true, "tfsProject", "Toys", "tfsProjectId", projectId,
				"queryJSON", "SELECT [System.Id] FROM WorkItems WHERE [System.TeamProject] = 'Toys'"));
		rest.postForObject(TestApp.base + "/releasetrain/fetch-save-tfs-filter", Map.of("itemIds", "1,2,3", "almId", almId,
				"filter", filter, "syncId", "sync-toys", "releaseTrainId", trainId, "backlogLevel", "1"), Map.class);
		waitFor(() -> items().size() == 3, 30);
	}

	@AfterClass
	public static void stop() {
		azure.stop();
	}

	/**
	 * Returns null when no backlog item has exactly that title.
	 */
	static Map item(String title) {
		return items().stream().filter(item -> title.equals(item.get("title"))).findAny().orElse(null);
	}

	/**
	 * An empty searchText returns every item on level 1 of the train; allFields asks for full
	 * items, including status.
	 */
	static List<Map> items() {
		Map answer = rest.postForObject(TestApp.base + "/releasetrain/backlog/search", Map.of("releaseTrainId", trainId, "backlogLevel", "1",
				"searchText", "", "allFields", true), Map.class);
		return (List<Map>) answer.get("items");
	}

	/**
	 * Checks done before each tick and gives up after seconds * 2 ticks of 500 ms, for example 60
	 * ticks for 30 seconds. It returns without failing on timeout, so callers assert afterwards.
	 * The sync call runs before each sleep.
	 */
	static void waitFor(Supplier<Boolean> done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 2 && !done.get(); i++) {
			TestApp.bean(WebHookSyncService.class).retrieveAllTFSUnMappedData();
			Thread.sleep(500);
		}
	}

	@Test
	public void syncsTheThreeWorkItemsIntoTheTrain() {
		assertEquals(3, items().size());
		assertEquals("New", ((Map) item("Gift cards").get("status")).get("title"));
	}

	@Test
	public void changeInAzureDevOpsArrivesThroughTheServiceHook() throws Exception {
		azure.updateWorkItem("tailspin", 3, Map.of("System.Title", "Wish list for kids"));
		waitFor(() -> item("Wish list for kids") != null, 30);
		// Needed because waitFor does not fail when it times out.
		assertTrue(item("Wish list for kids") != null);
	}

	@Test
	public void editInTheProgramIsPushedBack() {
		Map item = item("Checkout page");
		// syncAlm is true and only the title is sent with the item's id.
		rest.postForObject(TestApp.base + "/releasetrain/item/save", Map.of("releaseTrain", Map.of("id", trainId),
				"backlogLevel", "1", "almAccountId", almId, "syncAlm", true, "item", Map.of("id", item.get("id"), "title", "One-page checkout")),
				Map.class);
		assertEquals("One-page checkout", ((Map) azure.workItem("tailspin", 1).get("fields")).get("System.Title"));
	}
}
