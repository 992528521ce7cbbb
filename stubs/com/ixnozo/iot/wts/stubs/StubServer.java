/*
 * Stand-in server for the outside servers that the library calls, on one port:
 * /uaa, a plain stand-in for UAA's oauth/token and check_token (sign-in is not rebuilt);
 * /backend, the back end's user role mappings; /acs, ACS policy evaluation;
 * /asset, a working in-memory replacement of the asset service.
 * Its users, roles, policies, client and zone come from stubs/stub-data.json.
 */
package com.ixnozo.iot.wts.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubServer {

	private static final Logger logger = LoggerFactory.getLogger(StubServer.class);

	private final JSONObject data;
	// the server's one dispatcher thread handles every request, so these need no locks
	private final Set<String> issuedTokens = new HashSet<>();
	private final Map<String, JSONObject> assets = new LinkedHashMap<>();

	private StubServer(JSONObject data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		logger.info("Stand-in server on port " + port);
	}

	// Starts a server on the port (0: a free one) and returns the port it got
	public static int start(int port) throws IOException {
		String settings = new String(Files.readAllBytes(Paths.get("stubs/stub-data.json")), StandardCharsets.UTF_8);
		StubServer stub = new StubServer(new JSONObject(settings));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/uaa/")) {
				uaa(ex, path, params(body));
			} else if (path.equals("/backend/userRoleMappings/query") && method.equals("GET")) {
				String username = params(ex.getRequestURI().getRawQuery()).getOrDefault("query", "").replaceFirst("^username:", "");
				JSONArray mappings = new JSONArray();
				String role = data.getJSONObject("roleMappings").optString(username, null);
				if (role != null) {
					mappings.put(new JSONObject().put("username", username).put("roleName", role));
				}
				respond(ex, 200, mappings);
			} else if (path.equals("/acs/v1/policy-evaluation") && method.equals("POST")) {
				if (allowed(ex)) {
					respond(ex, 200, new JSONObject().put("effect", evaluate(new JSONObject(body))));
				}
			} else if (path.startsWith("/asset/")) {
				if (allowed(ex)) {
					asset(ex, method, path.substring("/asset".length()), body);
				}
			} else {
				respond(ex, 404, new JSONObject().put("error", "not_found"));
			}
		} catch (RuntimeException e) {
			respond(ex, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
		}
	}

	private void uaa(HttpExchange ex, String path, Map<String, String> form) throws IOException {
		String client = data.getString("client");
		String basic = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
		if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			respond(ex, 401, new JSONObject().put("error", "unauthorized"));
		} else if (path.equals("/uaa/oauth/token") && "client_credentials".equals(form.get("grant_type"))) {
			// Tokens here are random UUIDs that never lapse, and the reply has no expires_in or
			// scope, unlike UAA, whose client_credentials tokens expire and whose reply gives
			// both.
			String token = UUID.randomUUID().toString();
			issuedTokens.add(token);
			respond(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
		} else if (path.equals("/uaa/check_token")) {
			String token = form.getOrDefault("token", "");
			JSONObject users = data.getJSONObject("userTokens");
			// A known token gives only user_name or client_id, while UAA's check_token also
			// returns claims such as scope and exp.
			if (users.has(token)) {
				respond(ex, 200, new JSONObject().put("user_name", users.getString(token)));
			} else if (issuedTokens.contains(token)) {
				respond(ex, 200, new JSONObject().put("client_id", client.split(":")[0]));
			} else {
				respond(ex, 400, new JSONObject().put("error", "invalid_token"));
			}
		} else {
			respond(ex, 400, new JSONObject().put("error", "unsupported_request"));
		}
	}

	// ACS and the asset service take a token issued by /uaa/oauth/token and the zone's id
	private boolean allowed(HttpExchange ex) throws IOException {
		String authorization = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (!authorization.startsWith("Bearer ") || !issuedTokens.contains(authorization.substring(7))) {
			respond(ex, 401, new JSONObject().put("error", "unauthorized"));
			return false;
		}
		if (!data.getString("zone").equals(ex.getRequestHeaders().getFirst("Ixnozo-Zone-Id"))) {
			respond(ex, 400, new JSONObject().put("error", "unknown zone"));
			return false;
		}
		return true;
	}

	private String evaluate(JSONObject request) {
		for (Object item : data.getJSONArray("policies")) {
			JSONObject policy = (JSONObject) item;
			if (policy.getString("subject").equals(request.optString("subjectIdentifier"))
					&& request.optString("resourceIdentifier").startsWith(policy.getString("resourcePrefix"))
					&& policy.getJSONArray("actions").toList().contains(request.optString("action"))) {
				return "PERMIT";
			}
		}
		// Only PERMIT or NOT_APPLICABLE come back here, while ACS itself can also answer DENY or
		// INDETERMINATE.
		return "NOT_APPLICABLE";
	}

	private void asset(HttpExchange ex, String method, String uri, String body) throws IOException {
		if (method.equals("PUT") || method.equals("POST")) {
			JSONArray stored = new JSONArray(body);
			for (Object item : stored) {
				assets.put(((JSONObject) item).getString("uri"), (JSONObject) item);
			}
			respond(ex, 200, stored);
		} else if (method.equals("DELETE")) {
			JSONObject removed = assets.remove(uri);
			respond(ex, removed == null ? 404 : 200, removed == null ? new JSONObject().put("error", "not_found") : removed);
		} else if (method.equals("GET")) {
			Map<String, String> query = params(ex.getRequestURI().getRawQuery());
			Predicate<JSONObject> filter = query.containsKey("filter") ? new Filter(query.get("filter")).parse() : asset -> true;
			int pageSize = Integer.parseInt(query.getOrDefault("pageSize", String.valueOf(Integer.MAX_VALUE)));
			String[] fields = query.containsKey("fields") ? query.get("fields").split(",") : null;
			JSONArray found = new JSONArray();
			for (JSONObject asset : assets.values()) {
				String assetUri = asset.getString("uri");
				if (found.length() < pageSize && (assetUri.equals(uri) || assetUri.startsWith(uri + "/")) && filter.test(asset)) {
					found.put(fields == null ? asset : new JSONObject(asset, fields));
				}
			}
			respond(ex, 200, found);
		} else {
			respond(ex, 405, new JSONObject().put("error", "method_not_allowed"));
		}
	}

	private static Map<String, String> params(String encoded) {
		Map<String, String> params = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void respond(HttpExchange ex, int status, Object json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// The filter grammar of AssetFilterQuery: field=value, field=start..end, ":" and, "|" or, "(" ")" groups
	private static class Filter {
		private final String text;
		private int pos;

		Filter(String text) {
			this.text = text;
		}

		Predicate<JSONObject> parse() {
			Predicate<JSONObject> predicate = or();
			if (pos != text.length()) {
				throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' in filter at " + pos);
			}
			return predicate;
		}

		private Predicate<JSONObject> or() {
			Predicate<JSONObject> predicate = and();
			while (eat('|')) {
				predicate = predicate.or(and());
			}
			return predicate;
		}

		private Predicate<JSONObject> and() {
			Predicate<JSONObject> predicate = criterion();
			while (eat(':')) {
				predicate = predicate.and(criterion());
			}
			return predicate;
		}

		private Predicate<JSONObject> criterion() {
			if (eat('(')) {
				Predicate<JSONObject> group = or();
				if (!eat(')')) {
					throw new IllegalArgumentException("unclosed group in filter");
				}
				return group;
			}
			int start = pos;
			while (pos < text.length() && ":|()".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			String[] fieldValue = text.substring(start, pos).split("=", 2);
			if (fieldValue.length < 2) {
				throw new IllegalArgumentException("no '=' in filter criterion at " + start);
			}
			String field = fieldValue[0];
			String value = fieldValue[1];
			int range = value.indexOf("..");
			if (range < 0) {
				return asset -> asset.has(field) && value.equals(asset.get(field).toString());
			}
			String from = value.substring(0, range);
			String to = value.substring(range + 2);
			return asset -> asset.has(field) && compare(asset.get(field).toString(), from) >= 0
					&& compare(asset.get(field).toString(), to) <= 0;
		}

		private boolean eat(char c) {
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		// numbers as numbers, anything else as text
		private static int compare(String a, String b) {
			try {
				return new BigDecimal(a).compareTo(new BigDecimal(b));
			} catch (NumberFormatException e) {
				return a.compareTo(b);
			}
		}
	}
}
