/*
 * Builds one PI board in the class setup and runs every test against it. The setup creates
 * organisation northwind with project Traders and three Features in Sprint 1, and gives the
 * admin's company a package with solution boards. It then saves the ALM account and links the
 * project to a release train, waiting for the stored project record. Next it creates the board,
 * links the project to the board's session and resyncs, waiting for three items. Board, session,
 * filter and account ids, tenant and URL prefix stay in static fields. Direct repository lookups
 * first set a tenant with UserContextDTO.setInLocalThread and clear it afterwards.
 */
package com.bradevan.safe.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.controller.PIController;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.LockedObject;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.WebHookSyncService;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

import stubs.AzureDevOpsStandIn;

/**
 * A PI board made from an Azure DevOps project (/pi/create-board-tfs), filled from its WIQL filter (/pi/resynctfsitems), freshened
 * from Azure DevOps (/pi/freshen) and looked up by the Azure DevOps extension.
 */
public class TfsPiBoardTest {

	private static AzureDevOpsStandIn azure;
	private static RestTemplate rest;
	private static String boardId;
	private static String prefix;
	private static String tenant;
	private static String almId;
	private static String sessionId;
	private static Object filterId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		azure = new AzureDevOpsStandIn().start(0);
		ReflectionTestUtils.setField(TestApp.bean(TFSUtils.class), "vsspsUrl", azure.base);
		String orgUrl = azure.organization("northwind");
		String tfsId = (String) azure.project("northwind", "Traders").get("id");
		// Created in this order, the features become work items 1, 2 and 3, which the tests
		// address as feature 1 (Order tracking), work item 2 (Supplier portal) and work item 3
		// (Invoice export).
		for (String title : new String[] { "Order tracking", "Supplier portal", "Invoice export" }) {
			azure.createWorkItem("northwind", "Traders", "Feature", Map.of("System.Title", title, "System.IterationPath", "Traders\\Sprint 1"));
		}
		User user = TestApp.newCompanyAdmin("tfs-pi@example.com", "Secret#123");
		Company company = user.getUserCompanies().get(0).getCompany();
		// solutionBoard is switched on in the company's package and saved before any board route
		// is called.
		PaymentPackageConfig paid = new PaymentPackageConfig();
		paid.setSolutionBoard(true);
		company.setPaymentPackageConfig(paid);
		TestApp.bean(CompanyRepository.class).save(company);
		// The prefix forms the extension route /api/<prefix>/..., and the tenant is used for
		// direct repository lookups.
		prefix = company.getUrlPrefix();
		tenant = user.getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "tfs-pi@example.com", "Secret#123");
		// userInfo is fetched before almMeta; the first workflow id from almMeta becomes both the
		// item and sub-item workflow of the board.
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map<String, Object> meta = rest.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		String workflow = (String) ((List<Map<String, Object>>) meta.get("workFlow")).get(0).get("id");
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Northwind", "type", "tfs",
				"url", orgUrl, "username", "ann", "password", "pat-1", "isActive", true), Map.class);
		almId = (String) ((Map) saved.get("almAccount")).get("id");
		Map train = (Map) rest.postForObject(TestApp.base + "/admin/save/workspace", Map.of("title", "Traders train", "level", 0), Map.class)
				.get("workSpace");
		// The link completes in the background, so the loop below waits up to 40 × 500 ms (20 s)
		// for the TFSProjectRepository record whose id the board needs as tfsProjectId.
		rest.postForObject(TestApp.base + "/releasetrain/link-tfs-project", Map.of("tfsProjectId", tfsId, "almId", almId,
				"syncId", "link-traders", "releaseTrainKey", String.valueOf(train.get("key"))), Map.class);
		// The lookup needs a tenant in the thread context, given as apiKeyTenant and cleared right
		// after the loop so later calls on this thread do not inherit it.
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", user.getTenant()));
		String projectId = null;
		for (int i = 0; i < 40 && projectId == null; i++) {
			Thread.sleep(500);
			var project = TestApp.bean(TFSProjectRepository.class).findByAlmIdAndTfsId(almId, tfsId);
			projectId = project == null ? null : project.getId();
		}
		UserContextDTO.setInLocalThread(null);
		Map team = rest.postForObject(TestApp.base + "/admin/save/team", Map.of("title", "Traders Team"), Map.class);
		// The sprint container runs from seven days ago to seven days ahead, so today falls inside
		// it, and its path matches the iteration path given to the three features.
		Map<String, Object> board = new HashMap<>(Map.of("title", "Traders PI 1", "almAccountId", almId,
				"tfsProjectId", projectId, "workSpaceId", train.get("id"), "itemWorkflow", workflow, "subItemWorkflow", workflow,
				"wiql", "SELECT [System.Id] FROM WorkItems WHERE [System.TeamProject] = 'Traders' AND [System.WorkItemType] = 'Feature'",
				"containers", List.of(Map.of("title", "Sprint 1", "startDate", Instant.now().minus(7, ChronoUnit.DAYS).toString(),
						"endDate", Instant.now().plus(7, ChronoUnit.DAYS).toString(), "path", "Traders\\Sprint 1", "tfsSprintId", "s1",
						"tfsSprintName", "Sprint 1"))));
		board.put("tmMappingItemType", "Feature");
		// The team covers area path Traders with sub-paths included and uses Traders as its
		// backlog iteration.
		board.put("teams", List.of(Map.of("id", team.get("id"), "tfsTeam", Map.of("id", "t", "name", "Traders Team"),
				"selectedAreaPath", "Traders", "selectedAreaPaths", List.of("Traders"), "backlogIteration", "Traders", "includeSubAreaPaths", true)));
		board.put("prefix", "TRD");
		board.put("sessionId", new ObjectId().toString());
		board.put("usePlanningAgenda", true);
		Map created = rest.postForObject(TestApp.base + "/pi/create-board-tfs", board, Map.class);
		// The first feature filter of the created session's tfsAlmConfigurations is what the
		// resyncs pass in filterUsers, paired with userId alm.
		filterId = ((Map) ((List) ((Map) ((Map) created.get("session")).get("tfsAlmConfigurations")).get("featureFilters")).get(0)).get("id");
		boardId = (String) ((Map) created.get("sessionBoard")).get("id");
		sessionId = (String) ((Map) created.get("session")).get("id");
		// tfsProjectIds is a single id here; the next loop waits up to 20 s for a project record
		// tied to the session before resyncing.
		rest.postForObject(TestApp.base + "/pi/linktfsprojects", Map.of("tfsProjectIds", tfsId, "sessionId", sessionId, "almId", almId,
				"syncId", "link-pi", "metaMap", "{}"), Map.class);
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", user.getTenant()));
		for (int i = 0; i < 40 && TestApp.bean(TFSProjectRepository.class).findBySessionIdAndTfsId(sessionId, tfsId) == null; i++) {
			Thread.sleep(500);
		}
		UserContextDTO.setInLocalThread(null);
		// This resync is what fills the board; the loop then reads /pi/items until it holds three
		// items or 40 tries of 500 ms have passed.
		rest.postForObject(TestApp.base + "/pi/resynctfsitems", Map.of("sessionId", sessionId, "sessionBoardId", boardId,
				"almAccountId", almId, "syncId", "sync-traders", "metaMap", "{}", "isBoardResync", "true",
				"filterUsers", List.of(Map.of("filterId", filterId, "userId", "alm"))), Map.class);
		for (int i = 0; i < 40 && items().size() < 3; i++) {
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void stop() {
		azure.stop();
	}

	/**
	 * Reads the board through the application's own route, so the checks see what a client of
	 * /pi/items sees.
	 */
	private static List<Map> items() {
		Map board = rest.getForObject(TestApp.base + "/pi/items/" + boardId, Map.class);
		return (List<Map>) board.get("items");
	}

	@Test
	public void importsTheProjectsFeatures() {
		assertEquals(3, items().size());
	}

	@Test
	public void extensionShowsTheBoardOfAWorkItem() {
		// The signed-in admin creates an API key valid for 90 days; the extension then calls on a
		// fresh client with basic auth of the admin's email and that key instead of the session.
		String key = (String) rest.postForObject(TestApp.base + "/admin/create/apikey",
				Map.of("apiLabel", "extension", "expiresAt", Instant.now().plus(90, ChronoUnit.DAYS).toString()), Map.class).get("apiKey");
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString(("tfs-pi@example.com:" + key).getBytes()));
		Map answer = TestApp.client().postForObject(TestApp.base + "/api/" + prefix + "/extension/fetch-dependencies",
				new HttpEntity<>(Map.of("workItemData", Map.of("id", 1)), headers), Map.class);
		// Boards are keyed as NO_SOLUTION:: plus the board id, and work item 1 is the first
		// feature, Order tracking.
		Map board = (Map) ((Map) answer.get("boardWithDependenciesMap")).get("NO_SOLUTION::" + boardId);
		assertEquals("Traders PI 1", board.get("boardTitle"));
		assertEquals("Order tracking", board.get("sourceSummary"));
	}

	@Test
	public void expandingAFeatureImportsItsNewChildFromAzureDevOps() {
		// The story is made a child of work item 1 through System.Parent; check-children with an
		// empty known list and force=true must report exactly its id as imported.
		Map story = azure.createWorkItem("northwind", "Traders", "User Story", Map.of("System.Title", "Track parcels",
				"System.IterationPath", "Traders\\Sprint 1", "System.Parent", 1));
		Map summary = rest.postForObject(TestApp.base + "/pi/" + boardId + "/feature/1/check-children?force=true",
				Map.of("knownChildJiraKeys", List.of()), Map.class);
		assertEquals("ok", summary.get("status"));
		assertEquals(List.of(String.valueOf(story.get("id"))), summary.get("importedKeys"));
	}

	@Test
	public void freshenPicksUpAChangeMadeInAzureDevOps() {
		// Only Azure DevOps is changed here, so the new title of work item 2 can reach the board
		// only through freshen with force=true.
		azure.updateWorkItem("northwind", 2, Map.of("System.Title", "Supplier portal v2"));
		Map summary = rest.postForObject(TestApp.base + "/pi/freshen/" + boardId + "?force=true", null, Map.class);
		assertEquals("ok", summary.get("status"));
		assertTrue(items().stream().anyMatch(item -> "Supplier portal v2".equals(item.get("title"))));
	}

	@Test
	public void aResyncRefusedForTheSessionLockLeavesTheLockToItsHolder() throws Exception {
		// A fresh session id with a Resync lock saved beforehand, timestamped now, makes the
		// optimised resync meet a session that is already locked.
		String lockedSessionId = new ObjectId().toString();
		CustomRepositoryImpl<?> locks = TestApp.bean(CustomRepositoryImpl.class);
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", tenant));
		try {
			LockedObject lock = new LockedObject(lockedSessionId, "Resync", System.currentTimeMillis());
			lock.setTenant(tenant);
			TestApp.bean(MongoTemplate.class).save(lock);
			rest.postForObject(TestApp.base + "/pi/optimizedResyncTfsItems", Map.of("sessionId", lockedSessionId, "sessionBoardId", boardId,
					"almAccountId", almId, "syncId", "sync-locked#" + lockedSessionId, "filterUsers", List.of()), Map.class);
			// Waits up to 40 × 250 ms for a push response for that session id, then one more
			// second, before checking that the lock is still there.
			for (int i = 0; i < 40 && TestApp.bean(PushResponseRepository.class).findByRequestId(lockedSessionId) == null; i++) {
				Thread.sleep(250);
			}
			Thread.sleep(1000);
			// The lock must still be found with the same id and event, so the refused resync did
			// not remove a lock it never held.
			assertTrue(locks.isLockedObjectFound(lockedSessionId, "Resync", 600000L));
		} finally {
			UserContextDTO.setInLocalThread(null);
		}
	}

	@Test
	public void boardResyncFetchesTheFeaturesOfAUserWithoutCredentialsWithTheAccountsOwn() throws Exception {
		User first = TestApp.newCompanyAdmin("tfs-first@example.com", "Secret#123");
		User second = TestApp.newCompanyAdmin("tfs-second@example.com", "Secret#123");
		// the resync takes the users in the order of a HashMap keyed by their ids; the one it takes first has credentials
		Map<String, User> byId = new HashMap<>();
		byId.put(first.getId(), first);
		byId.put(second.getId(), second);
		// Building a HashMap of the same two ids gives the same iteration order, so tagged is the
		// user the resync reaches first.
		User tagged = byId.values().iterator().next();
		// Only the tagged user gets credentials for this account, user alice with PAT pat-alice.
		tagged.setAlmCredentials(List.of(new AlmAccUser(almId, tagged.getId(), "alice", "pat-alice")));
		TestApp.bean(MongoTemplate.class).save(tagged);
		// A new board id keeps these two features apart from the shared board; 9001 is fetched by
		// the tagged user and 9002 by the other.
		String otherBoardId = new ObjectId().toString();
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", tenant));
		for (User user : new User[] { first, second }) {
			Item feature = new Item();
			feature.setTitle("Fetched by " + user.getUserName());
			feature.setType(Item.Type.Feature.toString());
			feature.setTfsId(user == tagged ? "9001" : "9002");
			feature.setSessionBoards(List.of(new SessionBoard(otherBoardId)));
			feature.setFetchedBy(user);
			feature.setTenant(tenant);
			TestApp.bean(ItemRepository.class).save(feature);
		}
		UserContextDTO.setInLocalThread(null);
		// The unwrapped controller gets a JDK proxy as tfSservice. For fetchTFSItems it records
		// the username of the AlmAccount in argument 6 for each requested id, then returns an
		// empty map; every other method returns null.
		Object controller = AopTestUtils.getUltimateTargetObject(TestApp.bean(PIController.class));
		TFSservice real = (TFSservice) ReflectionTestUtils.getField(controller, "tfSservice");
		Map<String, String> fetchedAs = new ConcurrentHashMap<>();
		ReflectionTestUtils.setField(controller, "tfSservice", Proxy.newProxyInstance(TFSservice.class.getClassLoader(),
				new Class<?>[] { TFSservice.class }, (proxy, method, args) -> {
					if (method.getName().equals("fetchTFSItems")) {
						((List<String>) args[0]).forEach(id -> fetchedAs.put(id, ((AlmAccount) args[6]).getUsername()));
						return new HashMap<>();
					}
					return null;
				}));
		try {
			rest.postForObject(TestApp.base + "/pi/resynctfsitems", Map.of("sessionId", sessionId, "sessionBoardId", otherBoardId,
					"almAccountId", almId, "syncId", "sync-users", "metaMap", "{}", "isBoardResync", "true",
					"filterUsers", List.of(Map.of("filterId", filterId, "userId", "alm"))), Map.class);
			// Waits up to 10 s for 9002, the feature of the user reached second; finally puts the
			// real service back even if the resync fails.
			for (int i = 0; i < 40 && !fetchedAs.containsKey("9002"); i++) {
				Thread.sleep(250);
			}
		} finally {
			ReflectionTestUtils.setField(controller, "tfSservice", real);
		}
		// 9001 is fetched as alice from its user's credentials, and 9002 as ann, the account's own
		// user name, because its user has none.
		assertEquals("alice", fetchedAs.get("9001"));
		assertEquals("ann", fetchedAs.get("9002"));
	}

	@Test
	public void deletedWorkItemsLeaveTheBoardWhetherFeatureOrItemWithoutParent() throws Exception {
		// The Item collection is read directly so the checks see the stored documents themselves.
		DBCollection items = TestApp.bean(MongoTemplate.class).getCollection(TestApp.bean(MongoTemplate.class).getCollectionName(Item.class));
		List<String> itemIds = new ArrayList<>();
		// One Feature and one User Story, neither with a parent, are created on the server and
		// stored on the board by hand with the same work item ids before the delete event is
		// posted.
		for (Item.Type type : List.of(Item.Type.Feature, Item.Type.UserStory)) {
			int id = ((Number) azure.createWorkItem("northwind", "Traders", type == Item.Type.Feature ? "Feature" : "User Story",
					Map.of("System.Title", "Returns " + type)).get("id")).intValue();
			Item item = new Item();
			item.setTitle("Returns " + type);
			item.setType(type.name());
			item.setTfsId(String.valueOf(id));
			item.setSessionBoards(List.of(new SessionBoard(boardId)));
			item.setTenant(tenant);
			TestApp.bean(MongoTemplate.class).save(item);
			itemIds.add(item.getId());
			// Azure DevOps posts workitem.deleted with the deleted work item, its id a number, as its resource
			rest.postForObject(TestApp.base + "/tfswebhook/" + almId, Map.of("eventType", "workitem.deleted", "resource",
					azure.workItem("northwind", id)), String.class);
		}
		// On each pass retrieveAllTFSUnMappedData is called, up to 40 passes 500 ms apart, until
		// neither stored item can be found.
		for (int i = 0; i < 40 && itemIds.stream().anyMatch(id -> items.findOne(new ObjectId(id)) != null); i++) {
			TestApp.bean(WebHookSyncService.class).retrieveAllTFSUnMappedData();
			Thread.sleep(500);
		}
		for (String id : itemIds) {
			assertEquals(null, items.findOne(new ObjectId(id)));
		}
	}

	@Test
	public void aStateChangeArrivingWhileAWebhookTestWaitsReachesTheBoard() throws Exception {
		// a webhook test asked for work item 1; the first update to arrive changes only the state of work item 3
		TestApp.bean(MongoTemplate.class).getCollection(TestApp.bean(MongoTemplate.class).getCollectionName(AlmAccount.class)).update(
				new BasicDBObject("_id", new ObjectId(almId)), new BasicDBObject("$set", new BasicDBObject("testingWebhookForTFS",
						new BasicDBObject("1", boardId))));
		azure.updateWorkItem("northwind", 3, Map.of("System.State", "Active"));
		// The change counts as arrived only when Invoice export, work item 3, carries a status map
		// titled Active; up to 60 passes of 500 ms.
		Supplier<Boolean> active = () -> items().stream().anyMatch(item -> "Invoice export".equals(item.get("title"))
				&& item.get("status") instanceof Map && "Active".equals(((Map) item.get("status")).get("title")));
		for (int i = 0; i < 60 && !active.get(); i++) {
			TestApp.bean(WebHookSyncService.class).retrieveAllTFSUnMappedData();
			Thread.sleep(500);
		}
		assertTrue(active.get());
	}

	@Test
	public void aChildLinkedInAzureDevOpsToAFeatureOnTheBoardJoinsIt() throws Exception {
		// The story has no parent, so it can only join the board through the relation in the
		// webhook below; the query looks for a non-archived item with its id as tfsId.
		Map story = azure.createWorkItem("northwind", "Traders", "User Story", Map.of("System.Title", "Label printer"));
		DBCollection items = TestApp.bean(MongoTemplate.class).getCollection(TestApp.bean(MongoTemplate.class).getCollectionName(Item.class));
		BasicDBObject child = new BasicDBObject("tfsId", String.valueOf(story.get("id"))).append("archive", false);
		// Azure DevOps posts workitem.updated with the relation added to feature 1
		rest.postForObject(TestApp.base + "/tfswebhook/" + almId, Map.of("eventType", "workitem.updated", "resource", Map.of("workItemId", 1,
				"rev", 2, "fields", Map.of("System.Rev", Map.of("oldValue", 1, "newValue", 2)), "relations", Map.of("added",
						List.of(Map.of("rel", "System.LinkTypes.Hierarchy-Forward", "url", story.get("url")))),
				"revision", azure.workItem("northwind", 1))), String.class);
		for (int i = 0; i < 40 && items.findOne(child) == null; i++) {
			TestApp.bean(WebHookSyncService.class).retrieveAllTFSUnMappedData();
			Thread.sleep(500);
		}
		assertTrue(items.findOne(child) != null);
	}
}
