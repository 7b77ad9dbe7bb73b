// Stands in for a LearnWorlds school's Admin API single sign-on (POST {baseUrl}/admin/api/sso), reached through the baseUrl of the stored learnWorldsConfig.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts SSO requests that carry the client id and app token it was made with, and answers a one-time
 * login URL for the e-mail sent; GET /sso/login?token=... then tells whom the token signs in. Tokens
 * issued are kept in memory.
 */
public class LearnWorldsStandIn {

	private final HttpServer server;
	private final String clientId;
	private final String appToken;
	private final Gson gson = new Gson();
	private final Map<String, Map<String, Object>> logins = new ConcurrentHashMap<>();

	public LearnWorldsStandIn(int port, String clientId, String appToken) throws Exception {
		this.clientId = clientId;
		this.appToken = appToken;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/admin/api/sso", this::sso);
		server.createContext("/sso/login", this::login);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The SSO requests accepted, by the token issued. */
	public Map<String, Map<String, Object>> getLogins() {
		return logins;
	}

	public void stop() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private void sso(HttpExchange exchange) {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, Map.of("success", false, "error", "Method not allowed"));
				return;
			}
			if (!clientId.equals(exchange.getRequestHeaders().getFirst("Lw-Client"))
					|| !("Bearer " + appToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, Map.of("success", false, "error", "Unauthorized"));
				return;
			}
			Map<String, Object> body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
			Object email = body == null ? null : body.get("email");
			if (email == null || email.toString().isEmpty()) {
				send(exchange, 400, Map.of("success", false, "error", "email is required"));
				return;
			}
			String token = UUID.randomUUID().toString();
			logins.put(token, body);
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("success", true);
			answer.put("url", getBaseUrl() + "/sso/login?token=" + token);
			// The user_id is the hex String.hashCode of the e-mail, so one e-mail always maps to
			// one id; no user is looked up or created.
			answer.put("user_id", Integer.toHexString(email.toString().hashCode()));
			send(exchange, 200, answer);
		} catch (Exception e) {
			try {
				send(exchange, 500, Map.of("success", false, "error", String.valueOf(e)));
			} catch (Exception ignored) {
				// connection gone
			}
		}
	}

	private void login(HttpExchange exchange) {
		try {
			String query = exchange.getRequestURI().getQuery();
			String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
			Map<String, Object> request = logins.remove(token);
			if (request == null) {
				send(exchange, 404, Map.of("success", false, "error", "Unknown or used token"));
			} else {
				send(exchange, 200, Map.of("success", true, "email", request.get("email")));
			}
		} catch (Exception e) {
			// connection gone
		}
	}

	private void send(HttpExchange exchange, int status, Object body) throws Exception {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 12112;
		LearnWorldsStandIn standIn = new LearnWorldsStandIn(port, args.length > 1 ? args[1] : "local-client",
				args.length > 2 ? args[2] : "local-token");
		System.out.println("LearnWorlds stand-in at " + standIn.getBaseUrl());
	}
}
