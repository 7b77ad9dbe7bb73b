/*
 * Seeds an ALM account and two backlog items straight into MongoDB, then links them with one
 * create call in the class setup. The tests read that single link back through the dependency
 * grid, the per-item dependency tree and the collection stats. Every test relies on the static ids
 * filled once in setup.
 */
package com.bradevan.safe.risk;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * A dependency between two backlog items of an org collection's ALM account (as the ALM sync stores them),
 * created through /orgDependency and seen in the dependency grid and in the item's dependency tree.
 */
public class DependencyTest {

	private static RestTemplate rest;
	private static String accountId;
	private static String sourceId;
	private static String targetId;
	/**
	 * Made once per class run and used as the key in each item's artRelationMap, so both items
	 * belong to the collection that the stats test queries by this id.
	 */
	private static String collectionId = new ObjectId().toHexString();

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		User user = TestApp.newCompanyAdmin("dependency@example.com", "Secret#123");
		MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
		AlmAccount account = new AlmAccount();
		account.setType("tfs");
		account.setTenant(user.getTenant());
		// The account has to be saved before any backlog item is built, because backlogItem copies
		// accountId into each item; called earlier, it would store null.
		mongo.save(account);
		accountId = account.getId();
		sourceId = backlogItem(mongo, user.getTenant(), "Quay wall", "701");
		targetId = backlogItem(mongo, user.getTenant(), "Crane rails", "702");
		rest = TestApp.client();
		TestApp.signIn(rest, "dependency@example.com", "Secret#123");
		// The forward dependency link type gives sourceId the outward dependency and targetId the
		// inward one, which is how the grid tests read it back.
		Map created = rest.postForObject(TestApp.base + "/orgDependency/create/dependencies", Map.of("id", sourceId,
				"almAccountId", accountId, "dependencyLinks", List.of(Map.of("sourceBacklogItemId", sourceId,
						"targetBacklogItemId", targetId, "tfsLinkType", "System.LinkTypes.Dependency-Forward"))), Map.class);
		assertEquals(1, ((List) created.get("links")).size());
	}

	private static String backlogItem(MongoTemplate mongo, String tenant, String title, String almItemId) {
		BacklogItem item = new BacklogItem();
		item.setTitle(title);
		item.setType("Feature");
		item.setAlmItemId(almItemId);
		item.setAlmAccountId(accountId);
		item.setTenant(tenant);
		// Only the map key ties the item to collectionId; an empty BaseItemLink is enough.
		item.getArtRelationMap().put(collectionId, new BaseItemLink());
		mongo.save(item);
		return item.getId();
	}

	@Test
	public void gridShowsTheDependencyOnBothItems() {
		Map grid = rest.postForObject(TestApp.base + "/dependency-grid/grid-items-data", Map.of("selectedOrgCollections",
				List.of(Map.of("almAccountId", accountId)), "filters", Map.of(), "startRow", 0, "endRow", 50), Map.class);
		List<Map> rows = (List<Map>) grid.get("data");
		assertEquals(2, rows.size());
		// No row order is asserted, so each item is found by its title; get throws if that title
		// is missing, which fails the test.
		Map source = rows.stream().filter(r -> "Quay wall".equals(r.get("title"))).findFirst().get();
		Map outward = (Map) ((List) source.get("outwardDependencies")).get(0);
		assertEquals("Crane rails", outward.get("itemName"));
		Map target = rows.stream().filter(r -> "Crane rails".equals(r.get("title"))).findFirst().get();
		// The inward side names its source by Mongo id under item_ObjectId, while the outward side
		// above names the target by title under itemName.
		assertEquals(sourceId, ((Map) ((List) target.get("inwardDependencies")).get(0)).get("item_ObjectId"));
	}

	@Test
	public void itemTreeShowsTheDependency() {
		// The tree is looked up by ALM item id, here 702 for the target, not by Mongo id.
		Map tree = rest.postForObject(TestApp.base + "/dependency-grid/item-dependencies",
				Map.of("itemId", List.of("702"), "almAccountId", accountId), Map.class);
		Map item = (Map) ((List) tree.get("items")).get(0);
		assertEquals("Quay wall", ((Map) ((List) item.get("inwardDependencies")).get(0)).get("itemName"));
	}

	@Test
	public void itemTreeNeedsAnItemId() {
		ResponseEntity<Map> tree = rest.postForEntity(TestApp.base + "/dependency-grid/item-dependencies", Map.of("almAccountId", accountId), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, tree.getStatusCode());
	}

	@Test
	public void gridWithoutFiltersShowsBothItems() {
		// This is the grid request with the filters key left out, so a body without filters must
		// still return both items.
		Map grid = rest.postForObject(TestApp.base + "/dependency-grid/grid-items-data", Map.of("selectedOrgCollections",
				List.of(Map.of("almAccountId", accountId)), "startRow", 0, "endRow", 50), Map.class);
		assertEquals(2, ((List) grid.get("data")).size());
	}

	/** Collection stats with a widget shown and no chart field picked still count the dependency. */
	@Test
	public void collectionStatsCountWithoutChartFields() {
		Map stats = rest.postForObject(TestApp.base + "/dependency-grid/stats", Map.of("contextType", "collection",
				"selectedIds", Map.of("collections", List.of(Map.of("id", collectionId, "almAccountId", accountId))),
				"visibleWidgets", Map.of("totalDependencies", true)), Map.class);
		// The whole response serves as the failure message, so a missing key or a wrong count
		// shows what came back.
		assertEquals(stats.toString(), 1, ((Map) ((Map) stats.get("stats")).get("totalDependencies")).get("count"));
	}
}
