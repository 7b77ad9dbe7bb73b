/*
 * Builds one PI board tied to a Jira project and checks syncing in both directions. start creates
 * project PIB with three epics, PIB-1 to PIB-3 in creation order, and saves a Jira account that
 * names its story point and due date fields. It then creates a workspace, a board with ALM
 * enabled, and a custom JQL filter importing the project under sync id import-pib. Tests read the
 * board through items and item, wait on background work with waitFor, and several add child
 * stories under the epics. Some reach into beans directly and put a tenant or a security context
 * on the thread, clearing it in finally.
 */
package com.bradevan.safe.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.controller.PlanController;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.vos.ResyncParamsVO;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.JiraSyncServiceImpl;
import com.bradevan.safe.persistence.entity.LockedObject;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.repository.JiraWebhookRepository;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

import stubs.JiraStandIn;

/**
 * A PI board linked to a Jira project: the project's three issues imported onto it through a filter, a change made in
 * Jira reaching the board through the webhook, and an item edit pushed back to Jira.
 */
public class PiBoardJiraSyncTest {

	/**
	 * Started once for the class, with the PIB project and its epics, and stopped in stop.
	 */
	private static JiraStandIn jira;
	private static RestTemplate rest;
	/**
	 * Id of the board's SessionBoard, used in /pi routes and repository lookups.
	 */
	private static String boardId;
	/**
	 * Used by direct Mongo and repository work that has no request to carry the tenant.
	 */
	private static String tenant;
	/**
	 * Id of the saved Jira account; webhooks for it are posted to /webhook/ plus this id.
	 */
	private static String almId;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void start() throws Exception {
		TestApp.start();
		jira = new JiraStandIn().start(0);
		jira.project("PIB", "Harbour");
		for (String summary : new String[] { "Crane API", "Berth planner", "Tide alerts" }) {
			jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "PIB"), "summary", summary,
					"issuetype", Map.of("name", "Epic"))));
		}
		tenant = TestApp.newCompanyAdmin("jira-pi@example.com", "Secret#123").getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "jira-pi@example.com", "Secret#123");
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map<String, Object> meta = rest.getForObject(TestApp.base + "/plan/almMeta", Map.class);
		// The first workflow from almMeta is used for both items and sub-items of the board.
		String workflow = (String) ((List<Map<String, Object>>) meta.get("workFlow")).get(0).get("id");
		// the account names its story point and due date fields, as an admin picks them in the account's settings
		Map saved = rest.postForObject(TestApp.base + "/admin/save/almaccount", Map.of("name", "PI Jira", "type", "jira",
				"url", jira.base, "username", "ann", "password", "secret", "isActive", true, "webhookURL", TestApp.base + "/webhook",
				"storyPointField", Map.of("id", "customfield_10016", "jiraId", "customfield_10016", "key", "customfield_10016", "name", "Story Points"),
				"dueDateField", Map.of("id", "duedate", "jiraId", "duedate", "key", "duedate", "name", "Due Date")), Map.class);
		almId = (String) ((Map) saved.get("almAccount")).get("id");
		// The workspace id goes into the board request as workSpaceId.
		Map train = rest.postForObject(TestApp.base + "/admin/save/workspace", Map.of("title", "Jira train", "level", 0), Map.class);
		// The answer gives the board id, its session and that session's ALM configuration, which
		// the filter save needs.
		Map<String, Object> board = rest.postForObject(TestApp.base + "/plan/create/session", Map.of("title", "Jira PI 1",
				"workSpaceId", ((Map) train.get("workSpace")).get("id"), "itemWorkFlowId", workflow, "subItemWorkFlowId", workflow,
				"almEnabled", true, "isWebhookExist", true, "almConfigurations", List.of(Map.of("type", "jira", "almAccount", Map.of("id", almId))),
				"teams", List.of(Map.of("title", "Cranes")), "containers", List.of(Map.of("title", "Sprint 1"))), Map.class);
		boardId = (String) board.get("id");
		String sessionId = (String) ((Map) board.get("session")).get("id");
		String almConfigId = (String) ((Map) ((List) ((Map) board.get("session")).get("almConfigurations")).get(0)).get("id");
		Gson gson = new Gson();
		// The filter and the link mappings travel as JSON strings inside the body, which is why
		// they are built with Gson; the link types list is empty.
		rest.postForObject(TestApp.base + "/plan/filter/save", Map.of("filter", gson.toJson(Map.of("id", "pib", "name", "PIB epics",
				"jql", "project = PIB", "custom", true)), "almConfigId", almConfigId, "boardId", boardId, "sessionId", sessionId,
				"syncId", "import-pib", "linkMappings", gson.toJson(List.of(Map.of("projectKey", "PIB", "projectName", "Harbour", "linkTypes", List.of())))), Map.class);
	}

	@AfterClass
	public static void stop() {
		jira.stop();
	}

	/**
	 * Fetches the board afresh on every call, so conditions inside waitFor see the current state.
	 */
	private static List<Map> items() {
		Map board = rest.getForObject(TestApp.base + "/pi/items/" + boardId, Map.class);
		return (List<Map>) board.get("items");
	}

	/**
	 * Checks the condition up to `seconds` times, one second apart, then once more for the result.
	 * It returns at once when the condition already holds; with 120 it checks at most 121 times
	 * over about 120 s.
	 */
	private static boolean waitFor(Supplier<Boolean> condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds && !condition.get(); i++) {
			Thread.sleep(1000);
		}
		return condition.get();
	}

	/**
	 * Linear search by Jira key; returns null when no item of the board has it.
	 */
	private static Map item(String jiraKey) {
		for (Map item : items()) {
			if (jiraKey.equals(item.get("jiraKey"))) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void importsTheProjectsIssues() {
		// Three items, one per epic created in start.
		assertEquals(3, items().size());
		assertEquals("Tide alerts", item("PIB-3").get("title"));
	}

	@Test
	public void changeInJiraReachesTheBoardThroughTheWebhook() throws Exception {
		// The summary is edited on the Jira side only; the board learns of it through the webhook.
		jira.editIssue("PIB-2", Map.of("summary", "Berth planner v2"));
		// the program picks up received webhooks every webhook.scheduler.rate (60 s)
		assertTrue(waitFor(() -> "Berth planner v2".equals(item("PIB-2").get("title")), 120));
	}

	@Test
	public void aWebhookRecordThatFailsDoesNotStopTheRestOfTheBatch() throws Exception {
		// a record stored with its payload only as text, picked up first in the scheduler's batch
		JiraWebhookMappedData broken = new JiraWebhookMappedData();
		// The payload is stored only as text, with no parsed payload and no account set.
		broken.setJiraWebhookPayloadStr("{\"webhookEvent\":\"jira:issue_updated\"}");
		// The smallest long, so no other record can have a lower sequence.
		broken.setSequence(Long.MIN_VALUE);
		TestApp.bean(JiraWebhookRepository.class).save(broken);
		jira.editIssue("PIB-2", Map.of("summary", "Berth planner (night)"));
		// The later real edit must still reach the board, whatever happened to the record saved
		// above.
		assertTrue(waitFor(() -> "Berth planner (night)".equals(item("PIB-2").get("title")), 120));
	}

	@Test
	public void itemEditIsPushedToJira() throws Exception {
		// The update route takes only the item id and the new title.
		rest.postForObject(TestApp.base + "/plan/update/item", Map.of("id", item("PIB-1").get("id"),
				"title", "Crane API (public)"), Map.class);
		// Checks the issue held by the Jira server, with a shorter wait than the webhook tests.
		assertTrue(waitFor(() -> "Crane API (public)".equals(((Map) jira.issue("PIB-1").get("fields")).get("summary")), 20));
	}

	@Test
	public void expandingAFeatureImportsItsNewChildFromJira() {
		Map story = jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "PIB"), "summary", "Crane API docs",
				"issuetype", Map.of("name", "Story"), "parent", Map.of("key", "PIB-1"))));
		// force=true with no known keys, so every child Jira holds under PIB-1 counts as new; the
		// answer lists the keys it imported.
		Map summary = rest.postForObject(TestApp.base + "/pi/" + boardId + "/feature/PIB-1/check-children?force=true",
				Map.of("knownChildJiraKeys", List.of()), Map.class);
		// The answer's importedKeys must hold exactly the new story's key.
		assertEquals("ok", summary.get("status"));
		assertEquals(List.of(story.get("key")), summary.get("importedKeys"));
	}

	@Test
	public void freshenOfABoardWithoutJiraSprintsSaysSo() {
		// The board has a container named Sprint 1 but no Jira sprint mapped to it, which the
		// answer's status reports.
		Map summary = rest.postForObject(TestApp.base + "/pi/freshen/" + boardId, null, Map.class);
		assertEquals("no-jira-sprint-mapping", summary.get("status"));
	}

	@Test
	public void liveSyncWithAChildTypeFetchesTheChildrenChangedSinceTheLastSync() {
		Map story = jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "PIB"), "summary", "Berth planner docs",
				"issuetype", Map.of("name", "Story"), "parent", Map.of("key", "PIB-2"))));
		rest.postForObject(TestApp.base + "/pi/" + boardId + "/feature/PIB-2/check-children?force=true",
				Map.of("knownChildJiraKeys", List.of()), Map.class);
		// liveSync is called outside a request, so the admin is put into the security context and
		// cleared in finally.
		SecureUser user = (SecureUser) TestApp.bean(UserDetailsService.class).loadUserByUsername("jira-pi@example.com");
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		try {
			AlmConfigurations config = TestApp.bean(SessionBoardRepository.class).findById(boardId).getSession().getAlmConfigurations().get(0);
			// The filter's last sync date goes back 600000 ms (10 minutes), so the story created
			// just before counts as changed since then.
			config.getFeatureFilter().get(0).setLastSyncDate(new Date(System.currentTimeMillis() - 600000));
			TestApp.bean(AlmConfigurationsRepository.class).save(config);
			List<String> logs = new ArrayList<>();
			// Feature parents with UserStory children; every message is appended to logs, where
			// the test looks for a JQL clause naming the story's Jira id.
			TestApp.bean(JiraSyncServiceImpl.class).liveSync(false, null, boardId, Item.Type.Feature.name(),
					Item.Type.UserStory.name(), "live-children", null, logs);
			assertTrue(logs.toString(), logs.stream().anyMatch(log -> log.contains("ID IN (" + story.get("id") + ")")));
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	@Test
	public void resyncOfJiraFieldsKeepsTheAskedFetchWhenItRunsAfterTheAnswer() throws Exception {
		// Unwraps Spring proxies so the controller's own fields can be read and replaced.
		Object controller = AopTestUtils.getUltimateTargetObject(TestApp.bean(PlanController.class));
		Object accounts = ReflectionTestUtils.getField(controller, "almAccountRepository");
		Object sync = ReflectionTestUtils.getField(controller, "almSyncService");
		CountDownLatch answered = new CountDownLatch(1);
		List<Object> eagerFetches = new CopyOnWriteArrayList<>();
		// the background lookup of the account waits until the route has answered
		ReflectionTestUtils.setField(controller, "almAccountRepository", Proxy.newProxyInstance(AlmAccountRepository.class.getClassLoader(),
				new Class<?>[] { AlmAccountRepository.class }, (proxy, method, args) -> {
					// Each repository call blocks until the latch is counted down or 10 s pass,
					// then goes on to the real repository.
					answered.await(10, TimeUnit.SECONDS);
					return method.invoke(accounts, args);
				}));
		ReflectionTestUtils.setField(controller, "almSyncService", Proxy.newProxyInstance(ALMSyncService.class.getClassLoader(),
				new Class<?>[] { ALMSyncService.class }, (proxy, method, args) -> {
					// Records the second argument of every sync call and answers with an empty
					// JSON array, so Jira is never called.
					eagerFetches.add(args[1]);
					return "[]";
				}));
		try {
			// The route is asked with eager=false and answers while the account lookup is still
			// blocked.
			rest.getForObject(TestApp.base + "/plan/resyncjirafields/fields-cached/" + almId + "?eager=false", String.class);
			Thread.sleep(1000);
			// Released only after the answer plus a second, so the background work runs after the
			// route has answered.
			answered.countDown();
			waitFor(() -> !eagerFetches.isEmpty(), 5);
		} finally {
			// The real beans are put back in finally, so later tests never see the proxies.
			ReflectionTestUtils.setField(controller, "almAccountRepository", accounts);
			ReflectionTestUtils.setField(controller, "almSyncService", sync);
		}
		// Exactly one fetch, carrying the false that was asked for.
		assertEquals(List.of(false), eagerFetches);
	}

	@Test
	public void smartJqlAddsTheChangedIssuesOfTheBoardAsAnAlternative() {
		// Issues already listed (10003 here) are excluded unless they match the change clause, and
		// the whole alternative is ANDed with the base JQL.
		assertEquals("(ID NOT IN (10003) OR (updated >= \"-5m\" AND ID IN (10003))) AND (project = PIB)",
				JiraUtils.smartJQL("project = PIB", "updated >= \"-5m\"", List.of("10003")));
	}

	@Test
	public void aResyncRefusedForTheSessionLockLeavesTheLockToItsHolder() throws Exception {
		// A new id with no session document behind it; the lock is saved for it under "State
		// Change" with the tenant set.
		String lockedSessionId = new ObjectId().toString();
		LockedObject lock = new LockedObject(lockedSessionId, "State Change", System.currentTimeMillis());
		lock.setTenant(tenant);
		TestApp.bean(MongoTemplate.class).save(lock);
		// The syncId carries the session id after "#".
		rest.postForObject(TestApp.base + "/plan/resync/feature", new Gson().toJson(Map.of("sessionId", lockedSessionId,
				"sessionBoardId", boardId, "syncId", "sync-locked#" + lockedSessionId, "resyncParams", Map.of())), String.class);
		// Waits up to 10 s for the push response stored under the session id, then one second more
		// for any cleanup the refused resync might do.
		waitFor(() -> TestApp.bean(PushResponseRepository.class).findByRequestId(lockedSessionId) != null, 10);
		Thread.sleep(1000);
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", tenant));
		try {
			// The lock must still be found for that session, so the refused resync removed
			// nothing.
			assertTrue(TestApp.bean(CustomRepositoryImpl.class).isLockedObjectFound(lockedSessionId, "Resync", 600000L));
		} finally {
			UserContextDTO.setInLocalThread(null);
		}
	}

	@Test
	public void aChildMappedToANewCellIsAddedToAParentWithoutTeamContainers() {
		Team team = new Team();
		team.setId(new ObjectId().toString());
		Container sprint = new Container();
		sprint.setId(new ObjectId().toString());
		// One mapper with fresh team and container ids, and a team mapping for a different team,
		// so the child's cell is one no existing mapping covers.
		ItemSyncMapper mapper = new ItemSyncMapper();
		mapper.setTeam(team);
		mapper.setContainer(sprint);
		BacklogMapping otherTeam = new BacklogMapping();
		otherTeam.setTeamId("other-team");
		ResyncParamsVO sync = new ResyncParamsVO();
		sync.session = new Session();
		sync.almConfigurations = new AlmConfigurations();
		sync.almConfigurations.setTenant(tenant);
		sync.almConfigurations.setTeamMappings(List.of(otherTeam));
		sync.syncMapper = List.of(mapper);
		// Sprint id "12" points to mapper index 0.
		sync.syncMappersBySprintId = Map.of("12", List.of(0));
		Item parent = new Item();
		Item child = new Item();
		// The child's sprint field holds "id=12", which leads to mapper 0 through
		// syncMappersBySprintId. The parent starts with no team containers, and afterwards both
		// must hold the same list.
		JiraUtils.addjustChildTC(false, child, parent, sync, null, TestApp.bean(TeamContainerRepository.class), null, null,
				new HashMap<>(Map.of("sprint", List.of("name=Sprint 1,state=ACTIVE,id=12"))), "sprint", null);
		assertEquals(child.getTeamContainers(), parent.getTeamContainers());
	}

	@Test
	public void deletingAnIssueWhoseItemHasNoParentRemovesTheItem() throws Exception {
		Map issue = jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "PIB"), "summary", "Spare berths",
				"issuetype", Map.of("name", "Story"))));
		Item story = new Item();
		story.setTitle("Spare berths");
		story.setType(Item.Type.UserStory.name());
		story.setJiraId((String) issue.get("id"));
		story.setJiraKey((String) issue.get("key"));
		// Saved straight through MongoTemplate with the issue's id and key, on the board and with
		// no parent.
		story.setSessionBoards(List.of(new SessionBoard(boardId)));
		story.setTenant(tenant);
		TestApp.bean(MongoTemplate.class).save(story);
		DBCollection items = TestApp.bean(MongoTemplate.class).getCollection(TestApp.bean(MongoTemplate.class).getCollectionName(Item.class));
		// Jira sends jira:issue_deleted with the deleted issue
		rest.postForObject((String) jira.webhooks().get(0).get("url"), Map.of("timestamp", System.currentTimeMillis(), "webhookEvent", "jira:issue_deleted", "issue", issue), String.class);
		// Polls the raw collection by the id save gave the item, until the item is gone.
		assertTrue(waitFor(() -> items.findOne(new ObjectId(story.getId())) == null, 120));
	}

	@Test
	public void storyPointsOfAStoryAddUpOnItsFeatureWhenASiblingHasNone() throws Exception {
		List<String> keys = new ArrayList<>();
		for (String summary : new String[] { "Tide table", "Tide feed" }) {
			keys.add((String) jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "PIB"), "summary", summary,
					"issuetype", Map.of("name", "Story"), "parent", Map.of("key", "PIB-3")))).get("key"));
		}
		rest.postForObject(TestApp.base + "/pi/" + boardId + "/feature/PIB-3/check-children?force=true",
				Map.of("knownChildJiraKeys", List.of()), Map.class);
		DBCollection items = TestApp.bean(MongoTemplate.class).getCollection(TestApp.bean(MongoTemplate.class).getCollectionName(Item.class));
		// Written to Mongo directly, so the second story holds no story points at all. After the
		// edit below, the feature should total 5 + nothing = 5.
		items.update(new BasicDBObject("jiraKey", keys.get(1)).append("tenant", tenant), new BasicDBObject("$set", new BasicDBObject("storyPoints", null)));
		// customfield_10016 is the story point field named on the account in start.
		jira.editIssue(keys.get(0), Map.of("customfield_10016", 5.0));
		// PIB-3's subItemEstimate must become 5.0 in the stored document.
		assertTrue(waitFor(() -> Double.valueOf(5).equals(items.findOne(new BasicDBObject("jiraKey", "PIB-3").append("tenant", tenant)).get("subItemEstimate")), 120));
	}

	@Test
	public void aSprintWebhookThatFailsIsKeptWithItsError() throws Exception {
		// a sprint start whose payload came without its sprint, so applying it fails
		JiraWebhookMappedData started = new JiraWebhookMappedData();
		// The timestamp is sent as a string, and the payload has no sprint in it.
		started.setJiraWebhookPayload(new Gson().fromJson("{\"webhookEvent\":\"sprint_started\",\"timestamp\":\""
				+ System.currentTimeMillis() + "\"}", JiraWebhookPayload.class));
		// Ties the record to the account and the tenant, which the count below filters on.
		started.fillInfo(almId, tenant, null);
		TestApp.bean(JiraWebhookRepository.class).save(started);
		// Exactly one failed record of this account must be kept, with hasError set.
		assertTrue(waitFor(() -> TestApp.bean(MongoTemplate.class).getCollection("jiraWebhookMappedData")
				.count(new BasicDBObject("almAccountId", almId).append("hasError", true)) == 1, 120));
	}

	@Test
	public void aLinkDeletedAfterAnEarlierLinkCreationDeLinksTheStory() throws Exception {
		Map story = jira.createIssue(Map.of("fields", Map.of("project", Map.of("key", "PIB"), "summary", "Tide alerts docs",
				"issuetype", Map.of("name", "Story"), "parent", Map.of("key", "PIB-3"))));
		rest.postForObject(TestApp.base + "/pi/" + boardId + "/feature/PIB-3/check-children?force=true",
				Map.of("knownChildJiraKeys", List.of()), Map.class);
		// the filter takes a feature's children through its epic-story links
		UserContextDTO.setInLocalThread(Map.<Object, Object>of("apiKeyTenant", tenant));
		// Read before try so that finally can restore the same configuration.
		AlmConfigurations config = TestApp.bean(SessionBoardRepository.class).findById(boardId).getSession().getAlmConfigurations().get(0);
		try {
			// Link type 10002 with its outward name "is Epic of" is what ties PIB-3 to its stories
			// for this filter.
			config.getFeatureFilter().get(0).setFeatureLinkMappings(List.of(new BacklogMappingLinks("PIB",
					List.of(new JiraIssueLinkType("10002", null, "is Epic of", "has Epic", "is Epic of", "OUT")))));
			TestApp.bean(AlmConfigurationsRepository.class).save(config);
			// The same link map goes into both events, so the delete names the very link the
			// create added.
			Map<String, Object> link = Map.of("id", 20001, "sourceIssueId", jira.issue("PIB-3").get("id"), "destinationIssueId", story.get("id"),
					"systemLink", false, "issueLinkType", Map.of("id", "10002", "name", "Epic-Story Link", "outwardName", "is Epic of",
							"inwardName", "has Epic", "style", "jira_gh_epic_story"));
			long now = System.currentTimeMillis();
			// The creation is stamped 5 s before the deletion, and both are posted to the
			// account's webhook path.
			rest.postForObject(TestApp.base + "/webhook/" + almId, Map.of("timestamp", now - 5000, "webhookEvent", "issuelink_created",
					"issueLink", link), String.class);
			rest.postForObject(TestApp.base + "/webhook/" + almId, Map.of("timestamp", now, "webhookEvent", "issuelink_deleted",
					"issueLink", link), String.class);
			// Done once the story is no longer among the board's unarchived items for this tenant.
			assertTrue(waitFor(() -> TestApp.bean(ItemRepository.class).findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(
					(String) story.get("id"), List.of(boardId), tenant, false).isEmpty(), 120));
		} finally {
			// Clears the link mappings in finally, so other tests keep the filter as start saved
			// it.
			config.getFeatureFilter().get(0).setFeatureLinkMappings(null);
			TestApp.bean(AlmConfigurationsRepository.class).save(config);
			UserContextDTO.setInLocalThread(null);
		}
	}
}
