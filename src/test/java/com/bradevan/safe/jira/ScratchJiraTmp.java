package com.bradevan.safe.jira;

import com.bradevan.safe.TestApp;
import java.util.Map;
import org.junit.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** scratch; deleted before the report. */
public class ScratchJiraTmp {
	@Test
	public void look() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("jira-scratch@example.com", "Secret#123");
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "jira-scratch@example.com", "Secret#123");
		ResponseEntity<String> r = rest.postForEntity(TestApp.base + "/admin/save/almaccount", Map.of("name", "Bad", "type", "jira",
				"url", "http://127.0.0.1:1", "username", "ann", "password", "secret"), String.class);
		System.out.println("SCRATCH " + r.getStatusCode() + " " + r.getHeaders() + " [" + r.getBody() + "]");
	}
}
