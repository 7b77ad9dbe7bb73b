/*
 * Imitates Langfuse's ingestion and trace-read endpoints in memory. Each ingestion batch is folded
 * into the shared traces map by trace id, and a later GET reads the accumulated trace back.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Langfuse's public API, as the program uses it: POST /api/public/ingestion takes a batch of
 * events (trace-create, span-create, generation-create, score-create) with Basic auth and answers 207 with
 * a success per event; GET /api/public/traces/{id} gives a trace with the observations and scores sent
 * for it. The program reaches it through the host in thirdPartyAppConfig.langfuseConfig. Everything is
 * kept in memory (traces).
 */
public class LangfuseStandIn {

	/** Traces by id, each with its "observations" and "scores" arrays. */
	public static final Map<String, JsonObject> traces = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8902;
		start(port);
		System.out.println("Langfuse stand-in listening on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/public/", LangfuseStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only the "Basic " prefix is checked, so any credentials pass, unlike Langfuse, which
		// answers 401 to keys it does not know.
		if (auth == null || !auth.startsWith("Basic ")) {
			send(ex, 401, "{\"message\":\"Unauthorized\"}");
			return;
		}
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/api/public/traces/")) {
			JsonObject trace = traces.get(path.substring("/api/public/traces/".length()));
			send(ex, trace == null ? 404 : 200, trace == null ? "{\"message\":\"Trace not found\"}" : trace.toString());
			return;
		}
		if (!"POST".equals(ex.getRequestMethod()) || !path.equals("/api/public/ingestion")) {
			send(ex, 404, "{\"message\":\"Not found\"}");
			return;
		}
		JsonArray batch = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonArray("batch");
		JsonArray successes = new JsonArray();
		JsonArray errors = new JsonArray();
		for (JsonElement e : batch) {
			JsonObject event = e.getAsJsonObject();
			JsonObject body = event.getAsJsonObject("body");
			String type = event.get("type").getAsString();
			JsonObject result = new JsonObject();
			result.add("id", event.get("id"));
			if (type.equals("trace-create")) {
				JsonObject trace = trace(body.get("id").getAsString());
				for (Map.Entry<String, JsonElement> field : body.entrySet()) {
					trace.add(field.getKey(), field.getValue());
				}
			} else if (body.has("traceId") && (type.endsWith("-create") || type.endsWith("-update"))) {
				// An -update event is appended as another entry, not merged into the earlier
				// observation with that id as Langfuse does.
				trace(body.get("traceId").getAsString()).getAsJsonArray(type.equals("score-create") ? "scores" : "observations").add(body);
			} else {
				result.addProperty("status", 400);
				result.addProperty("message", "Unsupported event " + type);
				errors.add(result);
				continue;
			}
			result.addProperty("status", 201);
			successes.add(result);
		}
		JsonObject reply = new JsonObject();
		reply.add("successes", successes);
		reply.add("errors", errors);
		send(ex, 207, new Gson().toJson(reply));
	}

	private static JsonObject trace(String id) {
		return traces.computeIfAbsent(id, k -> {
			JsonObject t = new JsonObject();
			t.addProperty("id", k);
			t.add("observations", new JsonArray());
			t.add("scores", new JsonArray());
			return t;
		});
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
