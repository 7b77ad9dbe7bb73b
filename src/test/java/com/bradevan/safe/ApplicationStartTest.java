package com.bradevan.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/** The program starts as Application.main starts it, against mongo-java-server, and answers /system/monitor. */
public class ApplicationStartTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void answersHealthAndStatsWithComputedData() {
		RestTemplate rest = new RestTemplate();
		Map<?, ?> health = rest.getForObject(TestApp.base + "/system/monitor/health", Map.class);
		assertEquals("UP", health.get("status"));
		assertEquals("UP", ((Map<?, ?>) health.get("mongo")).get("status"));
		Map<?, ?> stats = rest.getForObject(TestApp.base + "/system/monitor/stats", Map.class);
		assertTrue(((Number) stats.get("mem")).longValue() > 0);
		assertTrue(rest.getForObject(TestApp.base + "/system/monitor/checkmongo", Boolean.class));
	}
}
