/*
 * Boots the whole application once through TestApp and checks it over HTTP and through its beans.
 * The open monitor routes report health and memory, and the cache-size route accepts only the
 * system password set by resetpass. A peer node whose timestamps are a minute old is purged, and
 * resetpass refuses a second change. The password tests delete settings.local.properties from the
 * home folder afterwards, so that another test's first resetpass is not refused as a change.
 */
package com.bradevan.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.persistence.entity.ActiveNode;
import com.bradevan.safe.persistence.repository.ActiveNodeRepository;
import com.bradevan.safe.utils.SystemUtil;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The program starts as Application.main starts it, against mongo-java-server, and answers /system/monitor; its guarded
 * routes answer to the system password sent as the "password" parameter and refuse a wrong one.
 */
public class ApplicationStartTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the app only on the first call in the JVM; every later test class reuses the same
		// running context.
		TestApp.start();
	}

	@Test
	public void answersHealthAndStatsWithComputedData() {
		RestTemplate rest = new RestTemplate();
		// A plain RestTemplate throws on any error status, so a non-2xx answer here fails the test
		// outright.
		Map<?, ?> health = rest.getForObject(TestApp.base + "/system/monitor/health", Map.class);
		assertEquals("UP", health.get("status"));
		assertEquals("UP", ((Map<?, ?>) health.get("mongo")).get("status"));
		Map<?, ?> stats = rest.getForObject(TestApp.base + "/system/monitor/stats", Map.class);
		assertTrue(((Number) stats.get("mem")).longValue() > 0);
		assertTrue(rest.getForObject(TestApp.base + "/system/monitor/checkmongo", Boolean.class));
	}

	@Test
	public void guardedMonitorRouteTakesTheSystemPassword() {
		// The TestApp client never throws on an error status, so the 401 below can be read from
		// the response.
		RestTemplate rest = TestApp.client();
		// Sets the system password; the request body is the raw password string.
		rest.postForObject(TestApp.base + "/system/monitor/resetpass", "Monitor#Pass1", String.class);
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("password", "wrong");
		assertEquals(HttpStatus.UNAUTHORIZED, rest.postForEntity(TestApp.base + "/system/monitor/cachesize", form, String.class).getStatusCode());
		form.set("password", "Monitor#Pass1");
		Map<?, ?> size = rest.postForObject(TestApp.base + "/system/monitor/cachesize", form, Map.class);
		// Runs before the final assertion, so a failing key check still leaves no password behind.
		new File(SystemUtil.kendisHomeFolderPath, "settings.local.properties").delete();
		assertTrue(String.valueOf(size), size.containsKey("webhook"));
	}

	@Test
	public void peerNodeSilentForAMinuteIsRemoved() {
		ActiveNodeRepository nodes = TestApp.bean(ActiveNodeRepository.class);
		// Takes now minus 60,000 ms and scales it by 1,000,000 to nanoseconds; both of the node's
		// timestamps get this value.
		long minuteAgo = (System.currentTimeMillis() - 60000L) * 1000000L;
		nodes.save(new ActiveNode("silent-peer", null, minuteAgo, minuteAgo));
		// Calls the sweep directly instead of waiting for any schedule, so the test does not
		// depend on timing.
		TestApp.bean(ReadDbPropertiesPostInit.class).removeInActiveNode();
		assertNull(nodes.findByNodeId("silent-peer"));
	}

	@Test
	public void setSystemPasswordIsChangedOnlyWithIt() {
		RestTemplate rest = TestApp.client();
		rest.postForObject(TestApp.base + "/system/monitor/resetpass", "Monitor#Pass1", String.class);
		try {
			// A fresh client with no session tries to set a different password. Once one is set
			// this is refused with 401, and the first password still checks.
			assertEquals(HttpStatus.UNAUTHORIZED, TestApp.client().postForEntity(TestApp.base + "/system/monitor/resetpass", "Other#Pass2", String.class).getStatusCode());
			assertTrue(SystemUtil.checkSysPass("Monitor#Pass1"));
		} finally {
			new File(SystemUtil.kendisHomeFolderPath, "settings.local.properties").delete();
		}
	}
}
