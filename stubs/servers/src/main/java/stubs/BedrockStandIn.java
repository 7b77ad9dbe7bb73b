/*
 * Serves a local HTTP endpoint with the path and reply shape of Bedrock's InvokeModel. handle
 * checks the path, parses the body and records the request, then takes the reply text from answer
 * and its helpers (skeleton, fill, numbered, keyList). It wraps that text in an Anthropic or
 * chat-completions body with estimated token usage.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Amazon Bedrock runtime's InvokeModel (POST /model/{modelId}/invoke), the one call the
 * program makes through the AWS SDK v2 client (reached through the bedrock.endpoint setting). It answers
 * in the body shape of the model family: Anthropic messages ({content:[{text}], usage:{input_tokens,
 * output_tokens}}) or, for "openai" model ids, chat completions ({choices:[{message:{content}}], usage}).
 * The text is computed from the prompt: when the prompt spells a JSON schema (a skeleton with "string"
 * leaves, or a "schema:" key list) the answer is that JSON with each text filled from the item titles
 * and names found in the prompt; otherwise a sentence about those items. An example keyed "1/N: ..."
 * (the objective prompts' format) is answered with N entries, each naming and linking by index the
 * items the prompt lists as "0: name"; a text under a heading "Current X:" (or "Original X:") is answered
 * reworded under the example's key X. Tokens are counted from the
 * lengths (4 characters a token). Every request is kept in memory (received).
 */
public class BedrockStandIn {

	/** Requests received, in order: modelId, system, user. */
	public static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

	private static final Pattern NAMES = Pattern.compile("\"(?:title|name|themeName|portfolioName)\"\\s*:\\s*\"([^\"]{1,200})\"");
	private static final Pattern QUOTED = Pattern.compile("'([^'\\n]{2,80})'");
	/** An item the prompt lists by its index, as "0: Crane scheduling". */
	private static final Pattern INDEXED = Pattern.compile("(?m)^(\\d+): (.+)$");
	/** A key numbered "1/3: ..." (first of three). */
	private static final Pattern NUMBERED = Pattern.compile("^\\d+/(\\d+): ");
	/** A text to rewrite: the line under a heading such as "### Current Objective:" or "ORIGINAL TEXT:". */
	private static final Pattern CURRENT = Pattern.compile("(?im)^#*\\s*(?:current|original) (\\w+):\\s*\\n(.+)$");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8901;
		start(port);
		System.out.println("Bedrock stand-in listening on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", BedrockStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getRawPath().split("/");
		// No signature or credentials are ever checked, unlike Bedrock, which rejects requests
		// that lack valid SigV4 authentication.
		if (!"POST".equals(ex.getRequestMethod()) || path.length != 4 || !"model".equals(path[1]) || !"invoke".equals(path[3])) {
			send(ex, 404, "{\"message\":\"Unknown operation " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + "\"}");
			return;
		}
		String modelId = URLDecoder.decode(path[2], StandardCharsets.UTF_8);
		JsonObject body;
		try {
			body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			send(ex, 400, "{\"message\":\"Malformed input request: " + e.getMessage().replace("\"", "'") + "\"}");
			return;
		}
		// Only system and messages are read; other fields such as max_tokens or temperature are
		// ignored, unlike Bedrock, which validates the body against the model's request format.
		StringBuilder system = new StringBuilder(text(body.get("system")));
		StringBuilder user = new StringBuilder();
		if (body.has("messages")) {
			for (JsonElement m : body.getAsJsonArray("messages")) {
				String role = m.getAsJsonObject().get("role").getAsString();
				(role.equals("system") ? system : user).append(text(m.getAsJsonObject().get("content"))).append('\n');
			}
		}
		received.add(Map.of("modelId", modelId, "system", system.toString(), "user", user.toString()));

		// The text is computed from the prompt alone, with no model behind it, so the same prompt
		// always gets the same answer.
		String answer = answer(system.toString(), user.toString());
		// Counts are character lengths divided by four and rounded up (10 characters give 3), not
		// the tokenizer counts Bedrock reports.
		int in = (system.length() + user.length() + 3) / 4;
		int out = (answer.length() + 3) / 4;
		JsonObject reply = new JsonObject();
		JsonObject usage = new JsonObject();
		if (modelId.contains("openai")) {
			JsonObject message = new JsonObject();
			message.addProperty("role", "assistant");
			message.addProperty("content", answer);
			JsonObject choice = new JsonObject();
			choice.addProperty("index", 0);
			choice.add("message", message);
			choice.addProperty("finish_reason", "stop");
			JsonArray choices = new JsonArray();
			choices.add(choice);
			reply.addProperty("id", "chatcmpl-" + received.size());
			reply.addProperty("object", "chat.completion");
			reply.addProperty("model", modelId);
			reply.add("choices", choices);
			usage.addProperty("prompt_tokens", in);
			usage.addProperty("completion_tokens", out);
			usage.addProperty("total_tokens", in + out);
		} else {
			JsonObject content = new JsonObject();
			content.addProperty("type", "text");
			content.addProperty("text", answer);
			JsonArray contents = new JsonArray();
			contents.add(content);
			reply.addProperty("id", "msg_" + received.size());
			reply.addProperty("type", "message");
			reply.addProperty("role", "assistant");
			reply.addProperty("model", modelId);
			reply.add("content", contents);
			reply.addProperty("stop_reason", "end_turn");
			usage.addProperty("input_tokens", in);
			usage.addProperty("output_tokens", out);
		}
		reply.add("usage", usage);
		ex.getResponseHeaders().add("X-Amzn-Bedrock-Input-Token-Count", String.valueOf(in));
		ex.getResponseHeaders().add("X-Amzn-Bedrock-Output-Token-Count", String.valueOf(out));
		send(ex, 200, new Gson().toJson(reply));
	}

	/** A string, or the texts of an array of content blocks. */
	private static String text(JsonElement e) {
		if (e == null || e.isJsonNull()) return "";
		if (e.isJsonPrimitive()) return e.getAsString();
		StringBuilder sb = new StringBuilder();
		for (JsonElement block : e.getAsJsonArray()) {
			if (block.isJsonObject() && block.getAsJsonObject().has("text")) {
				sb.append(block.getAsJsonObject().get("text").getAsString()).append('\n');
			}
		}
		return sb.toString();
	}

	static String answer(String system, String user) {
		Set<String> names = new LinkedHashSet<>();
		for (Pattern p : new Pattern[] { NAMES, QUOTED }) {
			Matcher m = p.matcher(user);
			while (m.find()) {
				if (!m.group(1).equals("string")) names.add(m.group(1));
			}
			if (!names.isEmpty()) break;
		}
		Matcher current = CURRENT.matcher(user);
		String rewrite = current.find() ? rewrite(current.group(2)) : null;
		String about = rewrite != null ? rewrite : names.isEmpty() ? "the " + user.trim().split("\\s+").length + "-word request" : String.join(", ", names);
		Map<Integer, String> items = new LinkedHashMap<>();
		Matcher indexed = INDEXED.matcher(user);
		while (indexed.find()) {
			items.put(Integer.parseInt(indexed.group(1)), indexed.group(2).trim());
		}
		String prompt = user + "\n" + system;
		JsonObject skeleton = skeleton(prompt, true);
		if (skeleton != null) {
			return new Gson().toJson(fill(skeleton, "", about, false, items));
		}
		Matcher schema = Pattern.compile("(?i)schema:\\s*\\n?([^\\n]+)").matcher(prompt);
		if (schema.find()) {
			return new Gson().toJson(keyList(schema.group(1), about));
		}
		skeleton = skeleton(prompt, false);
		if (skeleton != null) {
			JsonObject filled = fill(skeleton, "", about, true, items).getAsJsonObject();
			if (rewrite != null && filled.has(current.group(1))) filled.addProperty(current.group(1), rewrite);
			return new Gson().toJson(filled);
		}
		return "Assessment of " + about + ": " + names.size() + " named items in a prompt of " + user.length() + " characters.";
	}

	/** The first balanced {...} in the text that parses as a JSON object (with a "string" placeholder when placeholder is set); a brace left open in the prose ("start with {") is passed over. */
	private static JsonObject skeleton(String s, boolean placeholder) {
		int i = s.indexOf('{');
		while (i >= 0) {
			int end = close(s, i);
			if (end < 0) {
				i = s.indexOf('{', i + 1);
				continue;
			}
			try {
				JsonElement e = JsonParser.parseString(s.substring(i, end + 1));
				if (e.isJsonObject() && (!placeholder || e.toString().contains("\"string\""))) return e.getAsJsonObject();
				if (e.isJsonObject()) {
					i = s.indexOf('{', end + 1);
					continue;
				}
			} catch (Exception ignored) {
			}
			i = s.indexOf('{', i + 1);
		}
		return null;
	}

	private static int close(String s, int start) {
		int depth = 0;
		boolean quoted = false;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted) {
				if (c == '\\') i++;
				else if (c == '"') quoted = false;
			} else if (c == '"') quoted = true;
			else if (c == '{') depth++;
			else if (c == '}' && --depth == 0) return i;
		}
		return -1;
	}

	/** The skeleton with every "string" leaf (every text leaf when all is set) replaced by a text naming its key and the prompt's items. */
	private static JsonElement fill(JsonElement e, String key, String about, boolean all, Map<Integer, String> items) {
		if (e.isJsonObject()) {
			JsonObject example = e.getAsJsonObject();
			Matcher numbered = NUMBERED.matcher(example.size() > 0 ? example.keySet().iterator().next() : "");
			if (numbered.find()) {
				return numbered(example.entrySet().iterator().next().getValue(), Integer.parseInt(numbered.group(1)), key, about, all, items);
			}
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : example.entrySet()) {
				o.add(entry.getKey(), fill(entry.getValue(), entry.getKey(), about, all, items));
			}
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			int n = 1;
			for (JsonElement item : e.getAsJsonArray()) {
				JsonElement filled = fill(item, key, about, all, items);
				a.add(item.isJsonPrimitive() && (all || item.getAsString().equals("string")) ? new Gson().toJsonTree(n++ + ". " + filled.getAsString()) : filled);
			}
			return a;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && (all || e.getAsString().equals("string"))) {
			return new Gson().toJsonTree(key.replace('_', ' ') + " for " + about);
		}
		return e;
	}

	/**
	 * Entries "1/count: ..." to "count/count: ...", shaped after the example's value: the n-th takes every
	 * count-th listed item from the n-th on, so each item is linked once; its key names those items and
	 * an index-array value holds their indexes, a text value is filled naming them.
	 */
	private static JsonObject numbered(JsonElement value, int count, String key, String about, boolean all, Map<Integer, String> items) {
		List<Integer> indexes = new ArrayList<>(items.keySet());
		JsonObject o = new JsonObject();
		for (int n = 0; n < count; n++) {
			JsonArray links = new JsonArray();
			List<String> names = new ArrayList<>();
			for (int i = n; i < indexes.size(); i += count) {
				links.add(indexes.get(i));
				names.add(items.get(indexes.get(i)));
			}
			String title = names.isEmpty() ? about : String.join(", ", names);
			o.add((n + 1) + "/" + count + ": " + title, value.isJsonArray() ? links : fill(value, key, title, all, items));
		}
		return o;
	}

	/** The text reworded: spaces collapsed, each word capitalised. */
	private static String rewrite(String text) {
		StringBuilder sb = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			if (!word.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return sb.toString();
	}

	/** A key list such as "a, b (c, d), e (array of {f, g})" as JSON with texts at its leaves. */
	private static JsonObject keyList(String list, String about) {
		JsonObject o = new JsonObject();
		for (String item : splitTop(list)) {
			Matcher m = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?:\\((.*)\\))?").matcher(item);
			if (!m.find()) continue;
			String key = m.group(1);
			String inner = m.group(2);
			if (inner == null) {
				o.addProperty(key, key.replace('_', ' ') + " for " + about);
			} else if (inner.trim().startsWith("array of")) {
				JsonArray a = new JsonArray();
				a.add(keyList(inner.substring(inner.indexOf('{') + 1, inner.lastIndexOf('}')), about));
				o.add(key, a);
			} else {
				o.add(key, keyList(inner, about));
			}
		}
		return o;
	}

	private static List<String> splitTop(String s) {
		List<String> parts = new ArrayList<>();
		int depth = 0, from = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(' || c == '{' || c == '[') depth++;
			else if (c == ')' || c == '}' || c == ']') depth--;
			else if (c == ',' && depth == 0) {
				parts.add(s.substring(from, i));
				from = i + 1;
			}
		}
		parts.add(s.substring(from).replaceAll("\\.\\s*$", ""));
		return parts;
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
