// Stands in for Stripe's REST API (api.stripe.com, reached through the stripe.apiBase setting): a billing stand-in that refuses every payment as unpaid unless a test's own call sets it paid.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps customers, payment methods, payment intents and charges in memory. Payment intents and charges
 * are declined (HTTP 402, card_declined) while the stand-in is unpaid, which is how it starts; only
 * {@link #setPaid(boolean)}, called in-process by a test, lets them succeed. There is no HTTP route to
 * set it paid.
 */
public class StripeStandIn {

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
	private final List<Map<String, Object>> attempts = new ArrayList<>();
	private volatile boolean paid;
	private int sequence;

	public StripeStandIn(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** For a test only: lets later payments succeed (true) or be refused again (false). */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** Every payment attempt (payment intent or charge) received, with the outcome given. */
	public synchronized List<Map<String, Object>> getAttempts() {
		return new ArrayList<>(attempts);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any non-empty bearer key is accepted; Stripe answers 401 for a key it does not know.
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
				send(exchange, 401, error("invalid_request_error", null, "You did not provide an API key.", null));
				return;
			}
			// The Idempotency-Key header is ignored, so a retried POST creates a second object;
			// Stripe replays the first response instead.
			String method = exchange.getRequestMethod();
			String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			if (method.equals("POST")) {
				params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String kind = path[0];
			String id = path.length > 1 ? path[1] : null;
			String action = path.length > 2 ? path[2] : null;
			if (method.equals("GET") && id == null && kind.equals("payment_methods")) {
				List<Map<String, Object>> data = new ArrayList<>();
				for (Map<String, Object> o : objects.values()) {
					if ("payment_method".equals(o.get("object")) && o.get("customer") != null
							&& o.get("customer").equals(params.get("customer"))) {
						data.add(o);
					}
				}
				// has_more is always false and limit or starting_after are ignored, whereas Stripe
				// returns 10 items per page by default.
				send(exchange, 200, list(data, "/v1/payment_methods"));
			} else if (method.equals("GET") && id != null) {
				// An id is looked up whatever path it comes under, so /v1/customers/pi_standin1
				// returns the payment intent. Stripe answers 404 when the id's kind does not match
				// the path.
				Map<String, Object> found = objects.get(id);
				if (found == null) {
					send(exchange, 404, error("invalid_request_error", "resource_missing", "No such object: '" + id + "'", null));
				} else {
					send(exchange, 200, found);
				}
			} else if (method.equals("POST") && id == null && kind.equals("customers")) {
				Map<String, Object> customer = create("cus", "customer");
				customer.put("email", params.get("email"));
				customer.put("name", params.get("name"));
				customer.put("sources", list(new ArrayList<>(), "/v1/customers/" + customer.get("id") + "/sources"));
				send(exchange, 200, customer);
			} else if (method.equals("POST") && id == null && kind.equals("payment_methods")) {
				Map<String, Object> pm = create("pm", "payment_method");
				String number = params.getOrDefault("card[number]", "4242424242424242");
				Map<String, Object> card = new LinkedHashMap<>();
				card.put("brand", number.startsWith("5") ? "mastercard" : number.startsWith("3") ? "amex" : "visa");
				card.put("last4", number.substring(Math.max(0, number.length() - 4)));
				card.put("exp_month", Long.parseLong(params.getOrDefault("card[exp_month]", "12")));
				card.put("exp_year", Long.parseLong(params.getOrDefault("card[exp_year]", "2030")));
				pm.put("type", "card");
				pm.put("card", card);
				pm.put("customer", null);
				send(exchange, 200, pm);
			} else if (method.equals("POST") && kind.equals("payment_methods") && "attach".equals(action)) {
				Map<String, Object> pm = objects.get(id);
				if (pm == null) {
					send(exchange, 404, error("invalid_request_error", "resource_missing", "No such PaymentMethod: '" + id + "'", null));
				} else {
					pm.put("customer", params.get("customer"));
					send(exchange, 200, pm);
				}
			} else if (method.equals("POST") && id == null && kind.equals("payment_intents")) {
				Map<String, Object> intent = create("pi", "payment_intent");
				// A missing amount becomes 0 and a missing currency null, whereas Stripe refuses
				// such a request with 400.
				intent.put("amount", Long.parseLong(params.getOrDefault("amount", "0")));
				intent.put("currency", params.get("currency"));
				intent.put("customer", params.get("customer"));
				intent.put("payment_method", params.get("payment_method"));
				// Stripe gives requires_confirmation when a payment_method is supplied at
				// creation; this stub always starts at requires_payment_method.
				intent.put("status", "requires_payment_method");
				if ("true".equals(params.get("confirm"))) {
					confirm(exchange, intent);
				} else {
					send(exchange, 200, intent);
				}
			} else if (method.equals("POST") && kind.equals("payment_intents") && "confirm".equals(action)) {
				Map<String, Object> intent = objects.get(id);
				if (intent == null) {
					send(exchange, 404, error("invalid_request_error", "resource_missing", "No such payment_intent: '" + id + "'", null));
				} else {
					confirm(exchange, intent);
				}
			} else if (method.equals("POST") && id == null && kind.equals("charges")) {
				Map<String, Object> charge = create("ch", "charge");
				charge.put("amount", Long.parseLong(params.getOrDefault("amount", "0")));
				charge.put("currency", params.get("currency"));
				charge.put("customer", params.get("customer"));
				charge.put("paid", paid);
				charge.put("status", paid ? "succeeded" : "failed");
				record(charge);
				if (paid) {
					send(exchange, 200, charge);
				} else {
					send(exchange, 402, error("card_error", "card_declined", "Your card was declined.", null));
				}
			} else {
				send(exchange, 404, error("invalid_request_error", null, "Unrecognized request URL (" + method + ": "
						+ exchange.getRequestURI().getPath() + ")", null));
			}
		} catch (Exception e) {
			try {
				send(exchange, 500, error("api_error", null, String.valueOf(e), null));
			} catch (Exception ignored) {
				// connection gone
			}
		}
	}

	private void confirm(HttpExchange exchange, Map<String, Object> intent) throws Exception {
		// The outcome depends only on the paid flag, never on the card number, unlike Stripe's
		// test mode, where the test card number decides success or decline; charges behave the
		// same way.
		intent.put("status", paid ? "succeeded" : "requires_payment_method");
		record(intent);
		if (paid) {
			send(exchange, 200, intent);
		} else {
			send(exchange, 402, error("card_error", "card_declined", "Your card was declined.", intent));
		}
	}

	private synchronized void record(Map<String, Object> attempt) {
		attempts.add(new LinkedHashMap<>(attempt));
	}

	private synchronized Map<String, Object> create(String prefix, String object) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("id", prefix + "_standin" + (++sequence));
		o.put("object", object);
		o.put("created", System.currentTimeMillis() / 1000);
		o.put("livemode", false);
		objects.put((String) o.get("id"), o);
		return o;
	}

	private static Map<String, Object> list(List<Map<String, Object>> data, String url) {
		Map<String, Object> list = new LinkedHashMap<>();
		list.put("object", "list");
		list.put("data", data);
		list.put("has_more", false);
		list.put("url", url);
		return list;
	}

	private static Map<String, Object> error(String type, String code, String message, Map<String, Object> intent) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("type", type);
		error.put("code", code);
		error.put("message", message);
		if (intent != null) {
			error.put("decline_code", "generic_decline");
			error.put("payment_intent", intent);
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("error", error);
		return body;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.put(key, value);
		}
		return params;
	}

	private void send(HttpExchange exchange, int status, Object body) throws Exception {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("Request-Id", "req_standin" + System.nanoTime());
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 12111;
		new StripeStandIn(port);
		System.out.println("Stripe stand-in listening on 127.0.0.1:" + port);
	}
}
