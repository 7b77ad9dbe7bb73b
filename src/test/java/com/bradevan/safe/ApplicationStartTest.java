package com.bradevan.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** The program starts as Application.main starts it, against mongo-java-server, and answers /system/monitor. */
public class ApplicationStartTest {

	private static MongoServer mongo;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		System.setProperty("mongo.port", String.valueOf(mongo.bind().getPort()));
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("server.port", String.valueOf(socket.getLocalPort()));
		}
		System.setProperty("app.home", System.getProperty("java.io.tmpdir"));
		base = "http://127.0.0.1:" + System.getProperty("server.port");
		Application.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		mongo.shutdownNow();
	}

	@Test
	public void answersHealthAndStatsWithComputedData() {
		RestTemplate rest = new RestTemplate();
		Map<?, ?> health = rest.getForObject(base + "/system/monitor/health", Map.class);
		assertEquals("UP", health.get("status"));
		Map<?, ?> stats = rest.getForObject(base + "/system/monitor/stats", Map.class);
		assertTrue(((Number) stats.get("mem")).longValue() > 0);
		ResponseEntity<Boolean> mongoUp = rest.getForEntity(base + "/system/monitor/checkmongo", Boolean.class);
		assertTrue(mongoUp.getBody());
	}
}
