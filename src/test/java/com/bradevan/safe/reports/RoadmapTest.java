/*
 * Signs in a new company admin once, then drives the roadmap section endpoints over HTTP with that
 * shared client. One test builds a roadmap and checks the order of its sections; the other checks
 * that a section with no parent roadmap is refused.
 */
package com.bradevan.safe.reports;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

/** A roadmap built with its default section and one more. */
public class RoadmapTest {

	static RestTemplate rest;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("roadmap@example.com", "Secret#123");
		rest = TestApp.client();
		TestApp.signIn(rest, "roadmap@example.com", "Secret#123");
	}

	@Test
	public void buildsRoadmapWithTwoSections() {
		// An empty body is enough to create a roadmap. Only the returned id is kept, and every
		// later call names the roadmap by it.
		String roadmapId = (String) rest.postForObject(TestApp.base + "/roadmaps/save", Collections.emptyMap(), Map.class)
				.get("id");
		assertEquals(HttpStatus.OK, rest.exchange(TestApp.base + "/roadmap-section/add-default-roadmap-section?roadmapId="
				+ roadmapId, HttpMethod.PUT, HttpEntity.EMPTY, String.class).getStatusCode());
		Map<String, Object> section = new HashMap<>();
		section.put("parentRoadmapId", roadmapId);
		section.put("name", "Next quarter");
		rest.postForObject(TestApp.base + "/roadmap-section/add-roadmap-section-at-last", section, Map.class);

		// The list comes back in display order, so the default section added first must come
		// before the one appended with add-roadmap-section-at-last, giving [Planned Items, Next
		// quarter].
		List<Map<?, ?>> sections = rest.getForObject(TestApp.base + "/roadmap-section/get-roadmap-sections?roadmapId="
				+ roadmapId, List.class);
		List<Object> names = new ArrayList<>();
		sections.forEach(s -> names.add(s.get("name")));
		assertEquals("[Planned Items, Next quarter]", names.toString());
	}

	@Test
	public void sectionWithoutRoadmapIsRefused() {
		assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity(TestApp.base + "/roadmap-section/add-roadmap-section-at-last",
				Collections.singletonMap("name", "Loose"), String.class).getStatusCode());
	}
}
