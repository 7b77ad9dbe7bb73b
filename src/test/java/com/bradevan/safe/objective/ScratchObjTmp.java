package com.bradevan.safe.objective;

import com.bradevan.safe.TestApp;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class ScratchObjTmp {
	@Test
	public void run() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("obj-scratch@example.com", "Secret#123");
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "obj-scratch@example.com", "Secret#123");
		rest.getForObject(TestApp.base + "/plan/userInfo", String.class);
		Map view = (Map) rest.postForObject(TestApp.base + "/objective/cv/save", Map.of("title", "Scratch theme"), Map.class).get("view");
		p("IMPV", rest.postForEntity(TestApp.base + "/objective/import-theme", Map.of("viewKey", view.get("key"), "rows", List.of(
				Map.of("Type", "Group", "Title", "Growth"), Map.of("Type", "Objective", "Title", "Open two stores", "Parent Objective", "Growth"),
				Map.of("Type", "KR", "Title", "Store A open", "Parent Objective", "Open two stores"))), String.class));
		p("IMPBAD", rest.postForEntity(TestApp.base + "/objective/import-theme", Map.of("viewKey", "NOPE", "rows", List.of(Map.of("Title", "x"))), String.class));
		p("LISTV", rest.postForEntity(TestApp.base + "/objective/get-objective-groups-list-by-object-id", Map.of("sessionId", "-1", "viewId", view.get("id"), "requestId", "r", "isMockingMode", false), String.class));
		p("EXP", rest.postForEntity(TestApp.base + "/objective/export-theme", Map.of("requestId", "x9", "viewId", view.get("id"), "sessionId", "-1", "isMockingMode", false), String.class));
		Thread.sleep(3000);
		p("HIER", rest.postForEntity(TestApp.base + "/objective/get-objectives-hierarchy", Map.of("themeIds", List.of(view.get("id"))), String.class));
		p("PROG", rest.postForEntity(TestApp.base + "/objective/get-themes-progress", Map.of("themeIds", List.of(view.get("id"))), String.class));
		p("GWT", rest.getForEntity(TestApp.base + "/objective/get-objective-groups-with-themes?themeIds=" + view.get("id"), String.class));
		p("KEY", rest.getForEntity(TestApp.base + "/objective/get-custom-view-id-by-key/" + view.get("key"), String.class));
	}
	static void p(String t, ResponseEntity<String> r) {
		String b = r.getBody();
		System.out.println("SCR " + t + " " + r.getStatusCode() + " " + (b == null ? null : b.substring(0, Math.min(600, b.length()))));
	}
}
