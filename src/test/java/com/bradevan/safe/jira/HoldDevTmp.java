package com.bradevan.safe.jira;

import com.bradevan.safe.TestApp;
import java.util.*;
import org.junit.Test;

/** scratch: keeps the program up for manual calls; deleted before the report. */
public class HoldDevTmp {
	@Test
	public void hold() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("jira-dev@example.com", "Secret#123");
		stubs.JiraStandIn jira = new stubs.JiraStandIn().start(18090);
		jira.project("DEMO", "Demo");
		for (String s : new String[] {"First", "Second", "Third"}) {
			Map<String, Object> f = new HashMap<>();
			f.put("project", Collections.singletonMap("key", "DEMO"));
			f.put("summary", s + " story");
			f.put("issuetype", Collections.singletonMap("name", "Story"));
			jira.createIssue(Collections.singletonMap("fields", f));
		}
		System.out.println("HOLD BASE " + TestApp.base);
		Thread.sleep(25 * 60 * 1000L);
	}
}
