package com.bradevan.safe.risk;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

/** A /graphx board with two nodes and a link between them, read back by its user and through its public share. */
public class GraphTest {

	private static RestTemplate rest;
	private static String boardId;
	private static String tenant;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		tenant = TestApp.newCompanyAdmin("graph@example.com", "Secret#123").getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "graph@example.com", "Secret#123");
		Map created = rest.postForObject(TestApp.base + "/graphx/board/create", Map.of("title", "Harbour map", "description", "", "context", Map.of()), Map.class);
		boardId = (String) ((Map) created.get("board")).get("id");
		rest.postForObject(TestApp.base + "/graphx/node/create/" + boardId, List.of(
				Map.of("key", "n1", "boardId", boardId, "category", "ITEM", "text", "Quay wall"),
				Map.of("key", "n2", "boardId", boardId, "category", "ITEM", "text", "Crane rails")), Map.class);
		rest.postForObject(TestApp.base + "/graphx/link/create/" + boardId, List.of(
				Map.of("key", -1, "boardId", boardId, "from", "n1", "to", "n2", "category", "Arrow")), Map.class);
	}

	@Test
	public void boardHoldsNodesAndLink() {
		Map data = rest.getForObject(TestApp.base + "/graphx/boardData/" + boardId + "/x", Map.class);
		assertEquals(2, ((List) data.get("nodes")).size());
		Map link = (Map) ((List) data.get("links")).get(0);
		assertEquals(List.of("n1", "n2"), List.of(link.get("from"), link.get("to")));
		assertEquals(2, data.get("version"));
	}

	@Test
	public void publicShareShowsTheBoardOnlyWithItsToken() {
		Map share = rest.postForObject(TestApp.base + "/graphx/createShareUrl/" + boardId,
				Map.of("params", "{\"boardId\":\"" + boardId + "\",\"tenant\":\"" + tenant + "\"}"), Map.class);
		String token = ((String) share.get("url")).split("token=")[1];
		RestTemplate anonymous = TestApp.client();
		String path = TestApp.base + "/graphx/public_share/boardData/" + tenant + "/" + boardId + "?token=";
		Map data = anonymous.getForObject(path + token, Map.class);
		assertEquals(1, ((List) data.get("links")).size());
		assertEquals(HttpStatus.FOUND, anonymous.getForEntity(path + "wrong", String.class).getStatusCode());
	}
}
