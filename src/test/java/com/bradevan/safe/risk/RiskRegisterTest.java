/*
 * Signs in once and creates register HR with two risks, scored probability 3 with impact 2 and
 * probability 1 with impact 2. The default workflow's statuses, the workflow id and the matrix id
 * are kept in static fields for the helpers. newRegister and saveRisk read those fields, so setup
 * must call get-all before using them. Tests that need their own register make one with
 * newRegister, which leaves HR's two risks intact for the count and matrix checks.
 */
package com.bradevan.safe.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** A risk register with two risks, a risk's ROAM status, the risk matrix, and an unknown register id. */
public class RiskRegisterTest {

	private static RestTemplate rest;
	private static String registerId;
	private static String riskA;
	private static List<Map> statuses;
	private static String workflowId;
	private static String matrixId;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("risk-register@example.com", "Secret#123");
		rest = TestApp.client();
		TestApp.signIn(rest, "risk-register@example.com", "Secret#123");
		// the first read creates the default Risk workflow and risk matrices
		Map all = rest.getForObject(TestApp.base + "/riskregister/get-all", Map.class);
		Map workflow = (Map) ((List) all.get("workFlows")).get(0);
		// Status 0 is the starting status for every risk saved here, and status 1 is expected to
		// be titled Owned.
		statuses = (List<Map>) workflow.get("statuses");
		workflowId = (String) workflow.get("id");
		matrixId = (String) ((Map) ((List) all.get("riskMatrices")).get(0)).get("id");
		registerId = newRegister("Harbour risks", "HR");
		// Saved first, so it gets risk number 1.
		riskA = (String) saveRisk("Crane delivery late", 3, 2).get("id");
		saveRisk("Berth permit pending", 1, 2);
	}

	private static String newRegister(String name, String key) {
		return (String) rest.postForObject(TestApp.base + "/riskregister/save/-1", Map.of("registerName", name, "registerKey", key,
				"workflow", Map.of("id", workflowId), "status", Map.of("id", statuses.get(0).get("id")),
				"riskMatrix", Map.of("id", matrixId)), Map.class).get("id");
	}

	/**
	 * Probability and impact are sent as objects with a value field; their two digits later form
	 * the matrix cell key.
	 */
	private static Map saveRisk(String title, int probability, int impact) {
		return rest.postForObject(TestApp.base + "/riskregister/save-risk", Map.of("riskTitle", title,
				"riskRegister", Map.of("id", registerId), "status", Map.of("id", statuses.get(0).get("id")),
				"probability", Map.of("value", probability), "impact", Map.of("value", impact)), Map.class);
	}

	@Test
	public void registerHoldsTwoNumberedRisks() {
		Map details = rest.getForObject(TestApp.base + "/riskregister/get-details/" + registerId + "/-1/sessionBoard", Map.class);
		List<Map> risks = (List<Map>) details.get("riskList");
		assertEquals(2, risks.size());
		// lastRiskIndex is 2 after the two saves in setup.
		assertEquals(2, ((Map) details.get("riskRegister")).get("lastRiskIndex"));
		Map risk = (Map) rest.getForObject(TestApp.base + "/riskregister/get-risk/" + riskA, Map.class).get("risk");
		assertEquals(1, risk.get("riskNumber"));
	}

	@Test
	public void roamStatusChanges() {
		Map owned = statuses.get(1);
		// This PATCH moves riskA to status 1 and leaves its probability and impact, and so its
		// matrix cell, unchanged.
		ResponseEntity<Map> patched = rest.exchange(TestApp.base + "/riskregister/" + riskA + "/status", HttpMethod.PATCH,
				new HttpEntity<>(Map.of("statusId", owned.get("id"), "statusTitle", owned.get("title"))), Map.class);
		assertEquals(HttpStatus.OK, patched.getStatusCode());
		Map risk = (Map) rest.getForObject(TestApp.base + "/riskregister/get-risk/" + riskA, Map.class).get("risk");
		assertEquals("Owned", ((Map) risk.get("status")).get("title"));
	}

	@Test
	public void matrixCountsRisksByProbabilityAndImpact() {
		Map matrix = rest.postForObject(TestApp.base + "/riskregister/risk-matrix/" + registerId, Map.of(), Map.class);
		// A cell key joins probability then impact: riskA at 3 and 2 lands in cell 32, and the
		// other risk at 1 and 2 lands in cell 12, one risk each.
		assertEquals(Map.of("32", 1, "12", 1), matrix.get("riskMap"));
		assertEquals(List.of(riskA), ((Map) matrix.get("risksIdsMap")).get("32"));
	}

	@Test
	public void riskWithActiveBoardIdsIsSaved() {
		String boardRisks = newRegister("Board risks", "BR");
		ResponseEntity<Map> saved = rest.postForEntity(TestApp.base + "/riskregister/save-risk", Map.of("riskTitle", "Tug unavailable",
				"riskRegister", Map.of("id", boardRisks), "status", Map.of("id", statuses.get(0).get("id")),
				"activeBoardIds", Map.of("5f0000000000000000000001", "5f0000000000000000000002")), Map.class);
		assertEquals(HttpStatus.OK, saved.getStatusCode());
		Map risk = (Map) rest.getForObject(TestApp.base + "/riskregister/get-risk/" + saved.getBody().get("id"), Map.class).get("risk");
		assertEquals("Tug unavailable", risk.get("riskTitle"));
	}

	@Test
	public void unknownRegisterIsAnError() {
		ResponseEntity<Map> matrix = rest.postForEntity(TestApp.base + "/riskregister/risk-matrix/5f0000000000000000000000", Map.of(), Map.class);
		// A register id that nothing was saved under gets 400, not an empty matrix.
		assertEquals(HttpStatus.BAD_REQUEST, matrix.getStatusCode());
	}

	@Test
	public void importedRisksAreExported() throws Exception {
		String imported = newRegister("Imported risks", "IR");
		// Rows are keyed by column heading, with probability, impact and status given as their
		// labels.
		rest.postForObject(TestApp.base + "/riskregister/import", Map.of("riskRegisterId", imported, "rows", List.of(
				Map.of("Risk Title", "Fog closes channel", "Probability", "High", "Impact", "Low", "Status", "Owned"))), Map.class);
		String details = TestApp.base + "/riskregister/get-details/" + imported + "/-1/sessionBoard";
		// The imported risk appears only after a delay, so details are polled every 100 ms, up to
		// 50 times (about 5 seconds), until a risk shows up.
		for (int i = 0; i < 50 && ((List) rest.getForObject(details, Map.class).get("riskList")).isEmpty(); i++) {
			Thread.sleep(100);
		}
		Map file = rest.postForObject(TestApp.base + "/riskregister/export/csv/" + imported + "/-1/risk", Map.of("columnList",
				List.of(Map.of("value", "riskTitle"), Map.of("value", "probability"), Map.of("value", "status"))), Map.class);
		List<String> lines = Files.readAllLines(Paths.get((String) file.get("srcPath")));
		// The export adds the Risk # column first without being asked, and the imported risk is
		// IR-1, the first in register IR.
		assertEquals(List.of("Risk #,Risk Title,Probability,Status", "IR-1,Fog closes channel,High,Owned"), lines);
	}
}
