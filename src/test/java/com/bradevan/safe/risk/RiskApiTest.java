package com.bradevan.safe.risk;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.User;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** The public API's risk routes, called with a user's API key: registers and their risks; refused to a company without a paid package. */
public class RiskApiTest {

	private static String companyId;
	private static String prefix;
	private static HttpHeaders apiKey = new HttpHeaders();

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		User user = TestApp.newCompanyAdmin("risk-api@example.com", "Secret#123");
		companyId = user.getUserCompanies().get(0).getCompany().getId();
		prefix = user.getUserCompanies().get(0).getCompany().getUrlPrefix();
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "risk-api@example.com", "Secret#123");
		Map all = rest.getForObject(TestApp.base + "/riskregister/get-all", Map.class);
		Map workflow = (Map) ((List) all.get("workFlows")).get(0);
		Map status = (Map) ((List) workflow.get("statuses")).get(0);
		Map register = rest.postForObject(TestApp.base + "/riskregister/save/-1", Map.of("registerName", "Dock risks", "registerKey", "DR",
				"workflow", Map.of("id", workflow.get("id")), "status", Map.of("id", status.get("id")),
				"riskMatrix", Map.of("id", ((Map) ((List) all.get("riskMatrices")).get(0)).get("id"))), Map.class);
		rest.postForObject(TestApp.base + "/riskregister/save-risk", Map.of("riskTitle", "Tide window missed",
				"riskRegister", Map.of("id", register.get("id")), "status", Map.of("id", status.get("id"))), Map.class);
		Map key = rest.postForObject(TestApp.base + "/admin/create/apikey", Map.of("apiLabel", "risk api", "expiresAt", Instant.now().plus(30, ChronoUnit.DAYS).toString()), Map.class);
		apiKey.set("Authorization", "Basic " + Base64.getEncoder().encodeToString(("risk-api@example.com:" + key.get("apiKey")).getBytes()));
	}

	private static void paidPackage(boolean paid) {
		TestApp.bean(MongoTemplate.class).updateFirst(new Query(Criteria.where("_id").is(companyId)),
				Update.update("paymentPackageConfig.SAML", paid), Company.class);
	}

	private static ResponseEntity<Map> api(String path) {
		return TestApp.client().exchange(TestApp.base + "/api/" + prefix + path, HttpMethod.GET, new HttpEntity<>(apiKey), Map.class);
	}

	@Test
	public void registersAndTheirRisksAreListed() {
		paidPackage(true);
		Map registers = api("/riskregister").getBody();
		assertEquals("DR", ((Map) ((List) registers.get("data")).get(0)).get("key"));
		Map risk = (Map) ((List) api("/DR/risk").getBody().get("data")).get(0);
		assertEquals(List.of("Tide window missed", "DR-1"), List.of(risk.get("title"), risk.get("key")));
	}

	@Test
	public void companyWithoutPaidPackageIsRefused() {
		paidPackage(false);
		assertEquals(HttpStatus.UNAUTHORIZED, api("/riskregister").getStatusCode());
	}
}
