/*
 * Signs in a seeded admin with a raw form POST to capture the session cookies, then opens a STOMP
 * session over WebSocket with those cookies. It subscribes to the company's /topic/synitem channel
 * and triggers /peer/push with the Base64url-encoded company id, expecting the pushed text to
 * arrive. A second test calls WebSocketController directly, without the server, to check the
 * check-in edit lock. Connected users see who is editing, and after a SAVED message the check-in
 * is editable again.
 */
package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.controller.WebSocketController;
import com.bradevan.safe.vos.CheckInMessageVO;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.HttpClients;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/** A signed-in user listens on the WebSocket endpoint; a peer push (/peer/push) for the company reaches it. */
public class PushSocketTest {

	private static String companyId;
	private static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		companyId = TestApp.newCompanyAdmin("acc-socket@example.com", "Secret#123").getUserCompanies().get(0).getCompany().getId();
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("u", "acc-socket@example.com");
		form.add("p", "Secret#123");
		// No cookie store and no redirect following, so the Set-Cookie headers of the login answer
		// can be read directly.
		RestTemplate plain = new RestTemplate(new HttpComponentsClientHttpRequestFactory(HttpClients.custom().disableRedirectHandling().build()));
		List<String> cookies = plain.postForEntity(TestApp.base + "/login", form, String.class).getHeaders().get(HttpHeaders.SET_COOKIE);
		StringBuilder all = new StringBuilder();
		// Keeps only name=value from each Set-Cookie header and joins them with '; ', the form of
		// a Cookie request header; e.g. 'a=1; Path=/; HttpOnly' and 'b=2; Path=/' become 'a=1;
		// b=2'.
		for (String c : cookies) {
			all.append(all.length() > 0 ? "; " : "").append(c.split(";")[0]);
		}
		cookie = all.toString();
	}

	@Test
	public void peerPushReachesSubscribedUser() throws Exception {
		WebSocketStompClient stomp = new WebSocketStompClient(new StandardWebSocketClient());
		// Jackson converts payloads, so frames arrive as Maps.
		stomp.setMessageConverter(new MappingJackson2MessageConverter());
		WebSocketHttpHeaders handshake = new WebSocketHttpHeaders();
		// The session cookie goes on the HTTP handshake, so the socket belongs to the signed-in
		// user.
		handshake.add(HttpHeaders.COOKIE, cookie);
		StompHeaders connect = new StompHeaders();
		// The STOMP CONNECT frame also carries the user's e-mail as a token header.
		connect.add("token", "acc-socket@example.com");
		StompSession session = stomp.connect(TestApp.base.replace("http", "ws") + "/socket-connection/websocket", handshake, connect,
				new StompSessionHandlerAdapter() {
				}).get(10, TimeUnit.SECONDS);
		// Holds up to five frames; add throws if a sixth arrives unread.
		BlockingQueue<Map<?, ?>> received = new ArrayBlockingQueue<>(5);
		session.subscribe("/topic/synitem/" + companyId, new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				return Map.class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				received.add((Map<?, ?>) payload);
			}
		});
		// Gives the subscription time to register on the server before the push; a push sent
		// earlier would reach no subscriber.
		Thread.sleep(500);
		// The company id goes in the path as Base64url of its UTF-8 bytes.
		String encoded = Base64.getUrlEncoder().encodeToString(companyId.getBytes(StandardCharsets.UTF_8));
		TestApp.client().postForEntity(TestApp.base + "/peer/push/" + encoded, "item-42-changed", String.class);
		// Waits up to ten seconds for a frame; null means nothing arrived.
		Map<?, ?> message = received.poll(10, TimeUnit.SECONDS);
		assertTrue("no push received", message != null);
		assertTrue(message.toString(), message.toString().contains("item-42-changed"));
		session.disconnect();
	}

	@Test
	public void checkInIsEditableAgainAfterTheEditorSaves() {
		// A controller created outside the Spring context and called directly, with no socket
		// traffic.
		WebSocketController controller = new WebSocketController();
		controller.connectUser(checkIn("ann", null), socketSession());
		controller.connectUser(checkIn("bob", null), socketSession());
		// ann starts editing checkin-1, so a user who connects afterwards gets ann back as the
		// editor.
		controller.editCheckin(checkIn("ann", CheckInMessageVO.CheckInMessageType.EDITING));
		assertEquals("ann", controller.connectUser(checkIn("cid", null), socketSession()).getUserName());
		// Once ann saves, the next user to connect gets status EDITABLE, and ann is still in the
		// list of connected users.
		controller.editCheckin(checkIn("ann", CheckInMessageVO.CheckInMessageType.SAVED));
		CheckInMessageVO reply = controller.connectUser(checkIn("bob", null), socketSession());
		assertEquals(CheckInMessageVO.CheckInStatusType.EDITABLE.name(), reply.getStatus());
		assertTrue(reply.getUserList().toString(), reply.getUserList().contains("ann"));
	}

	private static CheckInMessageVO checkIn(String user, CheckInMessageVO.CheckInMessageType type) {
		// Every message uses the same check-in id, so they all act on one check-in; type is null
		// for a plain connect.
		CheckInMessageVO message = new CheckInMessageVO();
		message.setCheckInId("checkin-1");
		message.setUserName(user);
		message.setMessageType(type);
		return message;
	}

	private static SimpMessageHeaderAccessor socketSession() {
		SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.create();
		// A fresh empty attribute map on each call, so each connect looks like a separate socket
		// session.
		accessor.setSessionAttributes(new HashMap<>());
		return accessor;
	}
}
