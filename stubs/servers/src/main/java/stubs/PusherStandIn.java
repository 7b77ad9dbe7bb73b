// Stand-in for Pusher Channels' HTTP API (the program's com.pusher.rest.Pusher client, reached through the pusher.host setting).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes POST /apps/{appId}/events (trigger) when its signature is right for the app's key and secret, keeps each event
 * (channel, name, data) in memory, and lists the channels that got events at GET /apps/{appId}/channels. A wrong
 * key or signature is answered 401, as Pusher does.
 */
public class PusherStandIn {

	/** Events received, in order: appId, channel, name, data. */
	public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());

	private final String key;
	private final String secret;

	public PusherStandIn(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	public static void main(String[] args) throws Exception {
		new PusherStandIn(args.length > 1 ? args[1] : "local-key", args.length > 2 ? args[2] : "local-secret")
				.start(args.length > 0 ? Integer.parseInt(args[0]) : 8904);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/apps/", this::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String appId = path.length > 2 ? path[2] : "";
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Only auth_key, auth_signature and body_md5 are checked, and auth_timestamp is not.
		// Pusher refuses a request whose timestamp is too far from its own clock; this stub
		// accepts a signed request of any age.
		if (!signed(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body)) {
			answer(exchange, 401, "Invalid signature");
			return;
		}
		if ("POST".equals(exchange.getRequestMethod()) && path.length == 4 && "events".equals(path[3])) {
			JsonObject event = new Gson().fromJson(body, JsonObject.class);
			JsonArray channels = event.has("channels") ? event.getAsJsonArray("channels") : new JsonArray();
			if (event.has("channel")) {
				channels.add(event.get("channel"));
			}
			channels.forEach(channel -> events.add(Map.of("appId", appId, "channel", channel.getAsString(),
					"name", event.get("name").getAsString(), "data", event.get("data").getAsString())));
			answer(exchange, 200, "{}");
		} else if ("GET".equals(exchange.getRequestMethod()) && path.length == 4 && "channels".equals(path[3])) {
			// Pusher's channels call lists occupied channels, meaning those with subscribers. This
			// stub instead lists every channel that has been sent an event for the app, and
			// ignores any filter or info parameters.
			Map<String, Object> channels = new TreeMap<>();
			synchronized (events) {
				events.stream().filter(e -> e.get("appId").equals(appId)).forEach(e -> channels.put(e.get("channel"), Map.of()));
			}
			answer(exchange, 200, new Gson().toJson(Map.of("channels", channels)));
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	/** Pusher's request signature: HMAC-SHA256 of "METHOD\nPATH\nsorted query without auth_signature", and the body's MD5. */
	private boolean signed(String method, String path, String rawQuery, String body) {
		Map<String, String> query = new TreeMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		String signature = query.remove("auth_signature");
		if (!key.equals(query.get("auth_key")) || signature == null) {
			return false;
		}
		try {
			if (!body.isEmpty() && !HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
					.digest(body.getBytes(StandardCharsets.UTF_8))).equals(query.get("body_md5"))) {
				return false;
			}
			StringBuilder toSign = new StringBuilder(method + "\n" + path + "\n");
			query.forEach((k, v) -> toSign.append(toSign.charAt(toSign.length() - 1) == '\n' ? "" : "&").append(k).append('=').append(v));
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8))).equals(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
