package com.bradevan.safe.objective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Objectives and key results of a board: imported, listed, their business value updated, an unknown objective id. */
public class ObjectiveTest {

	private static RestTemplate rest;
	private static String sessionId;
	private static String boardId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		String tenant = TestApp.newCompanyAdmin("obj-owner@example.com", "Secret#123").getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, "obj-owner@example.com", "Secret#123");
		Session session = new Session();
		session.setTitle("Harbour PI 1");
		session.setTenant(tenant);
		session = TestApp.bean(SessionRepository.class).save(session);
		SessionBoard board = new SessionBoard();
		board.setSession(session);
		board.setTenant(tenant);
		board = TestApp.bean(SessionBoardRepository.class).save(board);
		session.setActiveSessionBoard(board.getId());
		TestApp.bean(SessionRepository.class).save(session);
		sessionId = session.getId();
		boardId = board.getId();
	}

	@Test
	public void flow() {
		ResponseEntity<String> r = rest.postForEntity(TestApp.base + "/objective/import-theme", Map.of("sessionBoardId", boardId,
				"importType", "objectives-and-krs", "rows", List.of(
						Map.of("Title", "Faster unloading"), Map.of("Title", "Safer berths"),
						Map.of("Title", "Cranes unload 30 boxes an hour", "Parent Objective", "Faster unloading"),
						Map.of("Title", "No berth incidents", "Parent Objective", "Safer berths"))), String.class);
		System.out.println("IMPORT " + r.getStatusCode() + " " + r.getBody());
		r = rest.getForEntity(TestApp.base + "/objective/get-objective-groups-list-by-session-id/" + sessionId + "/r1/" + boardId, String.class);
		System.out.println("LIST " + r.getStatusCode() + " " + r.getBody());
		String bad = "0123456789abcdef01234567";
		r = rest.postForEntity(TestApp.base + "/objective/import-bv-values", Map.of("sessionId", sessionId, "rows", List.of(Map.of("Item ID", "OBJ-1", "BV Plan", 8, "BV Actual", 6), Map.of("Objective Key", "KR-1", "BV Plan", "5"))), String.class);
		System.out.println("BV " + r.getStatusCode() + " " + r.getBody());
		r = rest.postForEntity(TestApp.base + "/objective/get-bv-current-values", Map.of("itemKeys", List.of("OBJ-1", "KR-1", "OBJ-2")), String.class);
		System.out.println("BVGET " + r.getStatusCode() + " " + r.getBody());
		r = rest.postForEntity(TestApp.base + "/objective/get-objective-by-id", Map.of("objectiveId", bad, "requestId", "r1"), String.class);
		System.out.println("MISS1 " + r.getStatusCode() + " " + r.getBody());
		r = rest.getForEntity(TestApp.base + "/objective/get-objective-relation-details/" + bad, String.class);
		System.out.println("MISS2 " + r.getStatusCode() + " " + r.getBody());
		r = rest.getForEntity(TestApp.base + "/objective/get-linked-okrs/" + bad, String.class);
		System.out.println("MISS3 " + r.getStatusCode() + " " + r.getBody());
		r = rest.getForEntity(TestApp.base + "/objective/fetch-linked-items/" + bad, String.class);
		System.out.println("MISS4 " + r.getStatusCode() + " " + r.getBody());
		r = rest.postForEntity(TestApp.base + "/objective/baseItem/edit", Map.of("id", bad, "title", "x"), String.class);
		System.out.println("MISS5 " + r.getStatusCode() + " " + r.getBody());
		r = rest.postForEntity(TestApp.base + "/objective/delete-objective", Map.of("id", bad), String.class);
		System.out.println("MISS6 " + r.getStatusCode() + " " + r.getBody());
	}
}
