/*
 * Stand-in for the HAL+JSON web API that the library talks to, for the tests and the example
 * only; it is not that service. It holds an OAuth 2 client-credentials token endpoint (a plain
 * stand-in of a sign-in service) and an in-memory item collection, and listens on 127.0.0.1.
 */
package com.ralronix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves POST /oauth/token, GET /, /items and /items/{id}.
 * Usage: ApiStub &lt;port (0 for a free one)&gt; &lt;appId&gt; &lt;appSecret&gt;
 */
public class ApiStub implements HttpHandler {
	private static final long EXPIRES_IN = 3600;

	private final HttpServer server;

	private final String credentials;

	/**
	 * Issued access tokens and the time (ms) at which each expires.
	 */
	private final Map<String, Long> tokens = new HashMap<String, Long>();

	private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();

	private final SecureRandom random = new SecureRandom();

	private int nextId = 1;

	/**
	 * Start listening on 127.0.0.1.
	 * 
	 * @param port port to listen on, 0 for a free one
	 * @param appId the only app id accepted
	 * @param appSecret the only app secret accepted
	 */
	public ApiStub(int port, String appId, String appSecret) throws IOException {
		this.credentials = "Basic " + Base64.getEncoder().encodeToString((appId + ':' + appSecret).getBytes(StandardCharsets.UTF_8));
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this);
		this.server.start();
	}

	/**
	 * @return base URL to set as the library's entry point
	 */
	public String getEntryPoint() {
		return "http://127.0.0.1:" + this.server.getAddress().getPort();
	}

	/**
	 * Stop listening.
	 */
	public void stop() {
		this.server.stop(0);
	}

	/**
	 * Start the stand-in from the command line; it runs until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: ApiStub <port> <appId> <appSecret>");
			System.exit(2);
		}
		System.out.println("API stand-in listening at " + new ApiStub(Integer.parseInt(args[0]), args[1], args[2]).getEntryPoint());
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String body = read(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/oauth/token") && method.equals("POST")) {
				this.token(exchange, body);
			}
			else if (!this.authorized(exchange)) {
				send(exchange, 401, new JSONObject().put("error", "invalid_token"));
			}
			else if (path.equals("/") && method.equals("GET")) {
				send(exchange, 200, new JSONObject().put("_links", new JSONObject()
					.put("self", link(this.getEntryPoint() + "/"))
					.put(this.getEntryPoint() + "/rels#items", link(this.getEntryPoint() + "/items"))
					.put("search", link(this.getEntryPoint() + "/items{?name}").put("templated", true))));
			}
			else if (path.equals("/items")) {
				this.collection(exchange, method, body);
			}
			else if (path.startsWith("/items/")) {
				this.item(exchange, method, path.substring("/items/".length()), body);
			}
			else {
				send(exchange, 404, new JSONObject().put("error", "not found"));
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			send(exchange, 400, new JSONObject().put("error", e.getMessage()));
		}
		finally {
			exchange.close();
		}
	}

	private void token(HttpExchange exchange, String body) throws IOException {
		if (!this.credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		if (!"client_credentials".equals(form(body).get("grant_type"))) {
			send(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
			return;
		}
		String value = new BigInteger(130, this.random).toString(32);
		this.tokens.put(value, System.currentTimeMillis() + EXPIRES_IN * 1000);
		send(exchange, 200, new JSONObject().put("access_token", value)
			.put("token_type", "bearer").put("expires_in", EXPIRES_IN));
	}

	private boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Long expiry = header != null && header.startsWith("Bearer ") ? this.tokens.get(header.substring(7)) : null;
		return expiry != null && expiry > System.currentTimeMillis();
	}

	private void collection(HttpExchange exchange, String method, String body) throws IOException {
		if (method.equals("GET")) {
			String name = form(exchange.getRequestURI().getRawQuery()).get("name");
			JSONArray list = new JSONArray();
			for (String id : this.items.keySet()) {
				if (name == null || name.equals(this.items.get(id).optString("name"))) {
					list.put(this.represent(id));
				}
			}
			send(exchange, 200, new JSONObject().put("count", list.length())
				.put("_links", new JSONObject().put("self", link(this.getEntryPoint() + "/items")))
				.put("_embedded", new JSONObject().put("items", list)));
		}
		else if (method.equals("POST")) {
			String id = String.valueOf(this.nextId);
			if (this.store(exchange, id, body)) {
				this.nextId++;
				send(exchange, 201, this.represent(id));
			}
		}
		else {
			// This 405 answer carries no Allow header, although HTTP requires an origin server to
			// send one with every 405; the same holds for the 405 that item() sends for other
			// methods.
			send(exchange, 405, new JSONObject().put("error", "method not allowed"));
		}
	}

	private void item(HttpExchange exchange, String method, String id, String body) throws IOException {
		if (!this.items.containsKey(id)) {
			send(exchange, 404, new JSONObject().put("error", "no item " + id));
		}
		else if (method.equals("GET")) {
			send(exchange, 200, this.represent(id));
		}
		else if (method.equals("PUT")) {
			if (this.store(exchange, id, body)) {
				send(exchange, 200, this.represent(id));
			}
		}
		else if (method.equals("DELETE")) {
			this.items.remove(id);
			exchange.sendResponseHeaders(204, -1);
		}
		else if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Type", "application/hal+json");
			exchange.sendResponseHeaders(200, -1);
		}
		else if (method.equals("OPTIONS")) {
			exchange.getResponseHeaders().set("Allow", "GET, HEAD, PUT, DELETE, OPTIONS, TRACE");
			exchange.sendResponseHeaders(200, -1);
		}
		else if (method.equals("TRACE")) {
			// Only the request line is echoed here, whereas an HTTP TRACE answer is meant to
			// reflect the whole request message received, header fields included, as its
			// message/http body.
			byte[] echo = (method + " " + exchange.getRequestURI() + " " + exchange.getProtocol()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "message/http");
			exchange.sendResponseHeaders(200, echo.length);
			exchange.getResponseBody().write(echo);
		}
		else {
			send(exchange, 405, new JSONObject().put("error", "method not allowed"));
		}
	}

	/**
	 * Store the item's fields from a JSON or form body; without a name, answer 409 instead.
	 */
	private boolean store(HttpExchange exchange, String id, String body) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		JSONObject fields = type != null && type.startsWith("application/x-www-form-urlencoded")
			? new JSONObject(form(body)) : new JSONObject(body);
		fields.remove("_links");
		if (fields.optString("name").isEmpty()) {
			send(exchange, 409, new JSONObject().put("message", "An item needs a name").put("code", "missing_name"));
			return false;
		}
		this.items.put(id, fields.put("id", id));
		return true;
	}

	private JSONObject represent(String id) {
		return new JSONObject(this.items.get(id).toString())
			.put("_links", new JSONObject().put("self", link(this.getEntryPoint() + "/items/" + id)));
	}

	private static JSONObject link(String href) {
		return new JSONObject().put("href", href);
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/hal+json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
	}
}
