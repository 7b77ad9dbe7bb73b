// Stands in for Google's OAuth 2.0 sign-in endpoints (authorization, token, user info), reached through the google.auth.url, google.token.url and google.userinfo.url settings.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /o/oauth2/v2/auth signs in the user the request names (login_hint = e-mail, name optional, else the
 * e-mail's local part) without asking, and redirects to redirect_uri with a one-time code and the state.
 * POST /oauth2/v4/token trades that code, sent by the client it was issued to with the same redirect_uri,
 * for an access token; GET /oauth2/v3/userinfo (access_token query parameter or Bearer header) answers
 * that user's sub, e-mail and name. Codes and tokens are kept in memory.
 */
public class GoogleStandIn {

	private static final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
	private static final Gson gson = new Gson();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8908;
		start(port);
		System.out.println("Google sign-in stand-in listening on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/o/oauth2/v2/auth", GoogleStandIn::authorize);
		server.createContext("/oauth2/v4/token", GoogleStandIn::token);
		server.createContext("/oauth2/v3/userinfo", GoogleStandIn::userInfo);
		server.start();
		return server;
	}

	private static void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String email = q.get("login_hint");
		if (email == null || email.isEmpty() || q.get("redirect_uri") == null || !"code".equals(q.get("response_type"))) {
			send(ex, 400, Map.of("error", "invalid_request", "error_description", "login_hint (the user's e-mail), redirect_uri and response_type=code are required"));
			return;
		}
		Map<String, String> user = new HashMap<>();
		user.put("email", email);
		user.put("name", q.getOrDefault("name", email.split("@")[0]));
		user.put("client_id", String.valueOf(q.get("client_id")));
		user.put("redirect_uri", q.get("redirect_uri"));
		user.put("scope", q.getOrDefault("scope", ""));
		String code = UUID.randomUUID().toString();
		codes.put(code, user);
		String back = q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
				+ (q.get("state") != null ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
		ex.getResponseHeaders().set("Location", back);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void token(HttpExchange ex) throws IOException {
		Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> user = form.get("code") == null ? null : codes.remove(form.get("code"));
		if (!"POST".equals(ex.getRequestMethod()) || !"authorization_code".equals(form.get("grant_type")) || user == null
				|| !user.get("client_id").equals(form.get("client_id")) || !user.get("redirect_uri").equals(form.get("redirect_uri"))) {
			send(ex, 400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("access_token", token);
		answer.put("expires_in", 3599);
		answer.put("scope", user.get("scope"));
		answer.put("token_type", "Bearer");
		send(ex, 200, answer);
	}

	private static void userInfo(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : params(ex.getRequestURI().getRawQuery()).get("access_token");
		Map<String, String> user = token == null ? null : tokens.get(token);
		if (user == null) {
			send(ex, 401, Map.of("error", "invalid_request", "error_description", "Invalid Credentials"));
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("sub", Integer.toUnsignedString(user.get("email").toLowerCase().hashCode()));
		answer.put("name", user.get("name"));
		answer.put("email", user.get("email"));
		answer.put("email_verified", true);
		send(ex, 200, answer);
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, Object body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
