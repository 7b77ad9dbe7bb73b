/*
 * Syncs project Toys of organisation tailspin from the AzureDevOpsStandIn into release-train
 * backlogs and checks changes in both directions. Setup creates three User Stories (work items 1
 * to 3), sets the company URL to the application's base, and saves the account, a one-level
 * hierarchy mapping User Story and a train on it. It then links the project, waits for three
 * subscriptions, saves a WIQL filter and waits for three backlog items. Later tests make fresh
 * trains on the same hierarchy, and waitFor runs retrieveAllTFSUnMappedData between polls so
 * webhook data is handled while waiting.
 */
package com.bradevan.safe.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.LockedObject;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.service.WebHookSyncService;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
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
		// The company URL is set to the application's own base address before the project is
		// linked and its subscriptions are awaited.
		company.setUrl(TestApp.base);
		TestApp.bean(CompanyRepository.class).save(company);
		rest = TestApp.client();
		TestApp.signIn(rest, "tfs-sync@example.com", "Secret#123");
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "Tailspin", "type", "tfs",
				"url", orgUrl, "username", "ann", "password", "pat-1", "isActive", true), Map.class);
		almId = (String) ((Map) saved.get("almAccount")).get("id");
		// One level maps User Story at level 1 for this account with no link types; the train
		// below uses it as linkedAlmHierarchy.
		Map hierarchy = (Map) rest.postForObject(TestApp.base + "/releasetrain/save/alm-hierarchy", Map.of("title", "Toys levels",
				"linkedAlmAccounts", List.of(almId), "hierarchyLevels", List.of(Map.of("title", "Stories", "level", 1,
						"almHierarchyLevelMappings", List.of(Map.of("almAccountId", almId, "tfsWorkItemTypes", List.of(Map.of("name", "User Story")),
								"tfsItemLinkTypes", List.of()))))), Map.class).get("backlogHierarchy");
		Map train = (Map) rest.postForObject(TestApp.base + "/admin/save/workspace", Map.of("title", "Toys train", "level", 0,
				"linkedAlmHierarchy", hierarchy.get("id")), Map.class).get("workSpace");
		trainId = (String) train.get("id");
		rest.postForObject(TestApp.base + "/releasetrain/link-tfs-project", Map.of("tfsProjectId", projectId, "almId", almId,
				"syncId", "link-toys", "releaseTrainKey", String.valueOf(train.get("key"))), Map.class);
		// The link is done once three subscriptions exist on organisation tailspin, checked for up
		// to 30 s.
		waitFor(() -> azure.subscriptions("tailspin").size() == 3, 30);
		String filter = new Gson().toJson(Map.of("name", "Toys stories", "isWiql", true, "tfsProject", "Toys", "tfsProjectId", projectId,
				"queryJSON", "SELECT [System.Id] FROM WorkItems WHERE [System.TeamProject] = 'Toys'"));
		// itemIds 1,2,3 are the three stories, and the filter goes in as a JSON string holding the
		// WIQL query.
		rest.postForObject(TestApp.base + "/releasetrain/fetch-save-tfs-filter", Map.of("itemIds", "1,2,3", "almId", almId,
				"filter", filter, "syncId", "sync-toys", "releaseTrainId", trainId, "backlogLevel", "1"), Map.class);
		waitFor(() -> items().size() == 3, 30);
	}

	@AfterClass
	public static void stop() {
		azure.stop();
	}

	/**
	 * Searches the backlog again on every call and returns the first item with exactly that title,
	 * or null.
	 */
	static Map item(String title) {
		return items().stream().filter(item -> title.equals(item.get("title"))).findAny().orElse(null);
	}

	/**
	 * Asks for every field of the train's level-1 items with empty search text; the setup waits
	 * until this list holds three items.
	 */
	static List<Map> items() {
		Map answer = rest.postForObject(TestApp.base + "/releasetrain/backlog/search", Map.of("releaseTrainId", trainId, "backlogLevel", "1",
				"searchText", "", "allFields", true), Map.class);
		return (List<Map>) answer.get("items");
	}

	/**
	 * Checks done at most seconds × 2 times, 500 ms apart, for example 60 tries for 30 seconds. It
	 * calls retrieveAllTFSUnMappedData before each sleep and returns silently when time runs out,
	 * so callers assert afterwards.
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
		// Gift cards, work item 2, must carry status New after the first sync.
		assertEquals("New", ((Map) item("Gift cards").get("status")).get("title"));
	}

	@Test
	public void changeInAzureDevOpsArrivesThroughTheServiceHook() throws Exception {
		// Only the title of work item 3 changes on the server; the item is found under its new
		// title once the change has come through.
		azure.updateWorkItem("tailspin", 3, Map.of("System.Title", "Wish list for kids"));
		waitFor(() -> item("Wish list for kids") != null, 30);
		assertTrue(item("Wish list for kids") != null);
	}

	@Test
	public void editInTheProgramIsPushedBack() {
		Map item = item("Checkout page");
		// syncAlm true pushes the edit to the account, and the check reads work item 1 from the
		// server with no wait, so the push has to be done when the save answers.
		rest.postForObject(TestApp.base + "/releasetrain/item/save", Map.of("releaseTrain", Map.of("id", trainId),
				"backlogLevel", "1", "almAccountId", almId, "syncAlm", true, "item", Map.of("id", item.get("id"), "title", "One-page checkout")),
				Map.class);
		assertEquals("One-page checkout", ((Map) azure.workItem("tailspin", 1).get("fields")).get("System.Title"));
	}

	@Test
	public void resyncKeepsTheStoredParentOfTwoChildren() throws Exception {
		Map epic = azure.createWorkItem("tailspin", "Toys", "Epic", Map.of("System.Title", "Loyalty"));
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:pat-1".getBytes()));
		String features = "";
		for (String title : new String[] { "Points", "Rewards" }) {
			// Each Feature is created by a JSON-patch PATCH with a Hierarchy-Reverse relation to
			// the Epic, and the ids collect comma-separated, for example 7,8 for ids 7 and 8.
			Map feature = TestApp.client().exchange(azure.base + "/tailspin/Toys/_apis/wit/workitems/$Feature", HttpMethod.PATCH,
					new HttpEntity<>(List.of(Map.of("op", "add", "path", "/fields/System.Title", "value", title), Map.of("op", "add",
							"path", "/relations/-", "value", Map.of("rel", "System.LinkTypes.Hierarchy-Reverse", "url", epic.get("url")))),
							headers), Map.class).getBody();
			features += (features.isEmpty() ? "" : ",") + ((Number) feature.get("id")).intValue();
		}
		// Epics sit at level 1 and are reached from features through Hierarchy-Forward links,
		// Features at level 2; the features are synced at level 2 and the epic must then appear
		// once at level 1.
		Map hierarchy = (Map) rest.postForObject(TestApp.base + "/releasetrain/save/alm-hierarchy", Map.of("title", "Toys epics",
				"linkedAlmAccounts", List.of(almId), "hierarchyLevels", List.of(
						Map.of("title", "Epics", "level", 1, "almHierarchyLevelMappings", List.of(Map.of("almAccountId", almId, "tfsWorkItemTypes",
								List.of(Map.of("name", "Epic")), "tfsItemLinkTypes", List.of(Map.of("referenceName", "System.LinkTypes.Hierarchy-Forward"))))),
						Map.of("title", "Features", "level", 2, "almHierarchyLevelMappings", List.of(Map.of("almAccountId", almId, "tfsWorkItemTypes",
								List.of(Map.of("name", "Feature")), "tfsItemLinkTypes", List.of()))))), Map.class).get("backlogHierarchy");
		String epicsTrainId = (String) ((Map) rest.postForObject(TestApp.base + "/admin/save/workspace", Map.of("title", "Epics train", "level", 0,
				"linkedAlmHierarchy", hierarchy.get("id")), Map.class).get("workSpace")).get("id");
		String filter = new Gson().toJson(Map.of("name", "Toys features", "isWiql", true, "tfsProject", "Toys", "tfsProjectId", projectId,
				"queryJSON", "SELECT [System.Id] FROM WorkItems WHERE [System.WorkItemType] = 'Feature'"));
		Supplier<List<Map>> epics = () -> (List<Map>) rest.postForObject(TestApp.base + "/releasetrain/backlog/search", Map.of("releaseTrainId",
				epicsTrainId, "backlogLevel", "1", "searchText", "", "allFields", true), Map.class).get("items");
		DBCollection trains = TestApp.bean(MongoTemplate.class).getCollection(TestApp.bean(MongoTemplate.class).getCollectionName(WorkSpace.class));
		// The same filter is saved twice, and each run waits up to 30 s until almFilters has at
		// least run entries, so the second run starts only after the first is stored.
		for (int run = 1; run <= 2; run++) {
			rest.postForObject(TestApp.base + "/releasetrain/fetch-save-tfs-filter", Map.of("itemIds", features, "almId", almId, "filter", filter,
					"syncId", "sync-features-" + run, "releaseTrainId", epicsTrainId, "backlogLevel", "2"), Map.class);
			for (int i = 0; i < 60 && !(trains.findOne(new ObjectId(epicsTrainId)).get("almFilters") instanceof List
					&& ((List) trains.findOne(new ObjectId(epicsTrainId)).get("almFilters")).size() >= run); i++) {
				Thread.sleep(500);
			}
		}
		// After two syncs of both children the train must still hold exactly one epic, Loyalty.
		assertEquals(1, epics.get().size());
		assertEquals("Loyalty", epics.get().get(0).get("title"));
	}

	static DBCollection collection(Class<?> type) {
		return TestApp.bean(MongoTemplate.class).getCollection(TestApp.bean(MongoTemplate.class).getCollectionName(type));
	}

	/**
	 * Makes a train with the same linkedAlmHierarchy as the setup train, read from its stored
	 * document, and returns the new train's id.
	 */
	static String newTrain(String title) {
		return (String) ((Map) rest.postForObject(TestApp.base + "/admin/save/workspace", Map.of("title", title, "level", 0, "linkedAlmHierarchy",
				collection(WorkSpace.class).findOne(new ObjectId(trainId)).get("linkedAlmHierarchy")), Map.class).get("workSpace")).get("id");
	}

	static List<Map> items(String releaseTrainId) {
		return (List<Map>) rest.postForObject(TestApp.base + "/releasetrain/backlog/search", Map.of("releaseTrainId", releaseTrainId,
				"backlogLevel", "1", "searchText", "", "allFields", true), Map.class).get("items");
	}

	@Test
	public void resyncOnALockedTrainLeavesTheOtherSyncsLock() throws Exception {
		String lockedTrainId = newTrain("Locked train");
		// The lock for event Item Sync is inserted straight into the LockedObject collection with
		// the train's tenant, standing for another sync that holds the train.
		BasicDBObject lock = new BasicDBObject("releaseTrainId", lockedTrainId).append("lockedForEvent", "Item Sync")
				.append("lockTime", System.currentTimeMillis()).append("tenant", collection(WorkSpace.class).findOne(new ObjectId(trainId)).get("tenant"));
		collection(LockedObject.class).insert(lock);
		rest.postForObject(TestApp.base + "/releasetrain/resync-tfs-items", Map.of("almId", almId, "releaseTrainId", lockedTrainId,
				"backlogLevel", "1", "syncId", "resync-locked", "syncGroups", List.of()), Map.class);
		// waitFor with 5 gives the resync up to 10 passes to remove the lock; the same document
		// must still exist afterwards.
		waitFor(() -> collection(LockedObject.class).findOne(lock) == null, 5);
		assertTrue(collection(LockedObject.class).findOne(lock) != null);
	}

	@Test
	public void resyncWhoseItemGroupFailsUnlocksTheTrain() throws Exception {
		String resyncTrainId = newTrain("Resync train");
		// The train's hierarchy has only level 1, so this resync of item 2 at level 2 is the
		// failing group; the wait stops once the train shows a lock.
		Map<String, Object> resync = new HashMap<>(Map.of("almId", almId, "releaseTrainId", resyncTrainId, "backlogLevel", "2",
				"syncId", "resync-level-2", "syncGroups", List.of(Map.of("userId", "alm", "itemIds", List.of("2")))));
		rest.postForObject(TestApp.base + "/releasetrain/resync-tfs-items", resync, Map.class);
		waitFor(() -> collection(LockedObject.class).findOne(new BasicDBObject("releaseTrainId", resyncTrainId)) != null, 5);
		resync.put("backlogLevel", "1");
		// Each pass posts the resync again at level 1 until the item appears, which can only
		// happen once the failed run has released the train.
		waitFor(() -> rest.postForObject(TestApp.base + "/releasetrain/resync-tfs-items", resync, Map.class) != null
				&& !items(resyncTrainId).isEmpty(), 30);
		assertEquals(1, items(resyncTrainId).size());
	}

	@Test
	public void deleteInAzureDevOpsArchivesTheItem() throws Exception {
		String deleteTrainId = newTrain("Delete train");
		// A new story is resynced alone into a fresh train and then deleted on the server with a
		// DELETE as ann; the train's level-1 list must become empty.
		int id = ((Number) azure.createWorkItem("tailspin", "Toys", "User Story", Map.of("System.Title", "Gift wrap")).get("id")).intValue();
		rest.postForObject(TestApp.base + "/releasetrain/resync-tfs-items", Map.of("almId", almId, "releaseTrainId", deleteTrainId,
				"backlogLevel", "1", "syncId", "resync-gift-wrap", "syncGroups", List.of(Map.of("userId", "alm", "itemIds", List.of("" + id)))), Map.class);
		waitFor(() -> !items(deleteTrainId).isEmpty(), 30);
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:pat-1".getBytes()));
		TestApp.client().exchange(azure.base + "/tailspin/Toys/_apis/wit/workitems/" + id, HttpMethod.DELETE, new HttpEntity<>(headers), Map.class);
		waitFor(() -> items(deleteTrainId).isEmpty(), 30);
		assertTrue(items(deleteTrainId).isEmpty());
	}

	static int workItem(String title) {
		return ((Number) azure.createWorkItem("tailspin", "Toys", "User Story", Map.of("System.Title", title)).get("id")).intValue();
	}

	static String tenant() {
		return (String) collection(WorkSpace.class).findOne(new ObjectId(trainId)).get("tenant");
	}

	/** Runs the repository calls in the company's tenant, as a request would. */
	static <T> T inTenant(Supplier<T> calls) {
		// finally clears the context even when the calls throw, so the tenant never stays on the
		// test thread.
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", tenant()));
		try {
			return calls.get();
		} finally {
			UserContextDTO.setInLocalThread(null);
		}
	}

	static BacklogItem stored(int workItemId) {
		// Takes the first BacklogItem with that almItemId on this account, and get(0) fails when
		// there is none.
		return inTenant(() -> TestApp.bean(BacklogItemRepository.class).findByAlmItemIdInAndAlmAccountId(List.of("" + workItemId), almId).get(0));
	}

	static void resync(String releaseTrainId, String... workItemIds) throws Exception {
		// syncId is resync- plus the train id, and the wait is for the train to hold exactly as
		// many level-1 items as ids were given.
		rest.postForObject(TestApp.base + "/releasetrain/resync-tfs-items", Map.of("almId", almId, "releaseTrainId", releaseTrainId, "backlogLevel", "1",
				"syncId", "resync-" + releaseTrainId, "syncGroups", List.of(Map.of("userId", "alm", "itemIds", List.of(workItemIds)))), Map.class);
		waitFor(() -> items(releaseTrainId).size() == workItemIds.length, 30);
	}

	@Test
	public void deleteInAzureDevOpsArchivesAnItemWhoseParentHasNoChildListInTheTrain() throws Exception {
		String deleteTrainId = newTrain("Parent delete train");
		int parentId = workItem("Gift set"), childId = workItem("Gift set card");
		resync(deleteTrainId, "" + parentId, "" + childId);
		BacklogItem parent = stored(parentId), child = stored(childId);
		// The parent loses its child list for this train while the child still points to it there;
		// deleting the child must then leave exactly one item, the parent.
		parent.getChildRelationMap().remove(deleteTrainId);
		child.linkToParent(deleteTrainId, parent.getId());
		inTenant(() -> TestApp.bean(BacklogItemRepository.class).save(List.of(parent, child)));
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:pat-1".getBytes()));
		TestApp.client().exchange(azure.base + "/tailspin/Toys/_apis/wit/workitems/" + childId, HttpMethod.DELETE, new HttpEntity<>(headers), Map.class);
		waitFor(() -> items(deleteTrainId).size() == 1, 30);
		assertEquals(1, items(deleteTrainId).size());
	}

	@Test
	public void changeArrivesForAnItemWhoseLevelIsNotInTheTrainsHierarchy() throws Exception {
		String levelTrainId = newTrain("Level train");
		int id = workItem("Gift note");
		resync(levelTrainId, "" + id);
		BacklogItem item = stored(id);
		// Level 5 is not in the train's one-level hierarchy, yet the title change must still reach
		// the stored item.
		item.getArtRelationMap().get(levelTrainId).setBacklogLevel(5);
		inTenant(() -> TestApp.bean(BacklogItemRepository.class).save(item));
		azure.updateWorkItem("tailspin", id, Map.of("System.Title", "Gift note for kids"));
		waitFor(() -> "Gift note for kids".equals(stored(id).getTitle()), 30);
		assertEquals("Gift note for kids", stored(id).getTitle());
	}

	/** Adds a filter of the work item to the train as its filters-th filter and answers the filter's id. */
	static String addFilter(String releaseTrainId, int workItemId, int filters) throws Exception {
		// The filter selects only the given work item by System.Id, and filters goes into syncId
		// so two filters of one item get different sync ids.
		String filter = new Gson().toJson(Map.of("name", "Toys item " + workItemId, "isWiql", true, "tfsProject", "Toys", "tfsProjectId", projectId,
				"queryJSON", "SELECT [System.Id] FROM WorkItems WHERE [System.Id] = " + workItemId));
		rest.postForObject(TestApp.base + "/releasetrain/fetch-save-tfs-filter", Map.of("itemIds", "" + workItemId, "almId", almId, "filter", filter,
				"syncId", "filter-" + workItemId + "-" + filters, "releaseTrainId", releaseTrainId, "backlogLevel", "1"), Map.class);
		Supplier<List> almFilters = () -> (List) collection(WorkSpace.class).findOne(new ObjectId(releaseTrainId)).get("almFilters");
		// Waits up to 30 s until the stored train has at least filters entries in almFilters.
		for (int i = 0; i < 60 && !(almFilters.get() != null && almFilters.get().size() >= filters); i++) {
			Thread.sleep(500);
		}
		// Reads index filters − 1, so filters 2 reads index 1, and returns that entry's
		// tfsFilter.tfsId.
		return (String) ((Map) ((Map) almFilters.get().get(filters - 1)).get("tfsFilter")).get("tfsId");
	}

	static void deleteFilter(String releaseTrainId, String filterId) {
		rest.postForObject(TestApp.base + "/releasetrain/delete-filter", Map.of("filterId", filterId, "releaseTrainId", releaseTrainId, "almId", almId),
				Map.class);
	}

	@Test
	public void deletingOneOfTwoFiltersKeepsTheirSharedItemInTheTrain() throws Exception {
		String filterTrainId = newTrain("Two filters train");
		int id = workItem("Gift box");
		// Both filters select the same work item, so after the first is deleted the second still
		// keeps the item in the train.
		String first = addFilter(filterTrainId, id, 1);
		addFilter(filterTrainId, id, 2);
		deleteFilter(filterTrainId, first);
		assertEquals(1, items(filterTrainId).size());
	}

	@Test
	public void deletingAFilterDetachesItsDeletedItemsFromTheirDependencies() throws Exception {
		String filterTrainId = newTrain("Dependency filter train");
		int id = workItem("Gift tag");
		String filterId = addFilter(filterTrainId, id, 1);
		String itemId = stored(id).getId();
		// A dependency from the filter's item to a random target id is saved in the tenant before
		// the filter is deleted.
		ItemJiraDependency dependency = inTenant(() -> {
			ItemJiraDependency link = new ItemJiraDependency();
			link.setTenant(tenant());
			link.setSourceBacklogItemId(itemId);
			link.setTargetBacklogItemId(ObjectId.get().toString());
			return TestApp.bean(ItemJiraDependencyRepository.class).save(link);
		});
		deleteFilter(filterTrainId, filterId);
		// The dependency document must remain with its sourceBacklogItemId removed; reading the
		// field of a missing document would fail here.
		assertNull(collection(ItemJiraDependency.class).findOne(new ObjectId(dependency.getId())).get("sourceBacklogItemId"));
	}

	@Test
	public void removeRelationLinkTakesTheRelationOffTheWorkItem() {
		Map gifts = azure.createWorkItem("tailspin", "Toys", "Epic", Map.of("System.Title", "Gifts"));
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:pat-1".getBytes()));
		// Epic Stocking toys gets one Related link to Gifts, so its only relation is the one at
		// index 0.
		Map toys = TestApp.client().exchange(azure.base + "/tailspin/Toys/_apis/wit/workitems/$Epic", HttpMethod.PATCH, new HttpEntity<>(List.of(
				Map.of("op", "add", "path", "/fields/System.Title", "value", "Stocking toys"), Map.of("op", "add", "path", "/relations/-",
						"value", Map.of("rel", "System.LinkTypes.Related", "url", gifts.get("url")))), headers), Map.class).getBody();
		int id = ((Number) toys.get("id")).intValue();
		// removeRelationLink is called on the bean, not over HTTP, so the admin's authentication
		// is put in the security context first and cleared in finally.
		SecureUser user = (SecureUser) TestApp.bean(UserDetailsService.class).loadUserByUsername("tfs-sync@example.com");
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		try {
			// Passes the work item id, "0" as the relation argument and the account loaded from
			// the repository; afterwards the work item on the server must have no relations.
			TestApp.bean(TFSUtils.class).removeRelationLink("" + id, "0", TestApp.bean(AlmAccountRepository.class).findById(almId));
		} finally {
			SecurityContextHolder.clearContext();
		}
		assertTrue(((List) azure.workItem("tailspin", id).get("relations")).isEmpty());
	}
}
