package com.ixnozo.iot.wts.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixnozo.iot.wts.stubs.StubServer;
import com.ixnozo.iot.wts.test.annotation.type.IntegrationTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

@Category(IntegrationTest.class)
public class ExampleApplicationTest {

	private static final HttpClient http = HttpClient.newHttpClient();

	private static ConfigurableApplicationContext context;
	private static String base;

	@BeforeClass
	public static void startStandInAndExample() throws Exception {
		String standIn = "http://localhost:" + StubServer.start(0);
		// server.port=0 lets Spring Boot pick a free port and publish it as local.server.port,
		// which the next line reads.
		context = SpringApplication.run(ExampleApplication.class, "--server.port=0",
				"--backend.uri=" + standIn + "/backend", "--uaa.uri=" + standIn + "/uaa",
				"--acs.uri=" + standIn + "/acs", "--asset.uri=" + standIn + "/asset");
		base = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
	}

	@AfterClass
	public static void stopExample() {
		context.close();
	}

	/**
	 * Always sends a JSON content type, adds a Bearer header only when a token is given, and sends
	 * an empty body when body is null.
	 */
	private static HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void adminWritesReadsAndDeletesTurbines() throws Exception {
		// Only names are posted. The response carries the id and uri the write assigned, and index
		// 1 is e2, which the filtered read below looks for.
		HttpResponse<String> added = send("POST", "/api/turbines", "alice-token", "[{\"name\":\"e1\"},{\"name\":\"e2\"}]");
		assertEquals(200, added.statusCode());
		JSONArray turbines = new JSONArray(added.body());
		long id = turbines.getJSONObject(1).getLong("id");
		assertEquals("/turbines/" + id, turbines.getJSONObject(1).getString("uri"));

		// %3D is an encoded "=", so the filter reaches the application as name=e2. A different
		// user's token reads what alice-token wrote.
		JSONArray found = new JSONArray(send("GET", "/api/turbines?filter=name%3De2", "bob-token", null).body());
		assertEquals(1, found.length());
		assertEquals(id, found.getJSONObject(0).getLong("id"));

		assertEquals(200, send("DELETE", "/api/turbines/" + id, "alice-token", null).statusCode());
		// Once e2 is deleted, the same filtered read gives an empty JSON array.
		assertEquals("[]", send("GET", "/api/turbines?filter=name%3De2", "alice-token", null).body());
	}

	@Test
	public void refusesNoTokenNoRoleAndNoPermission() throws Exception {
		// A request with no token, a user with no role mapping, and a PUT by a user whose policies
		// do not permit it each get 401.
		assertEquals(401, send("GET", "/api/turbines", null, null).statusCode());
		assertEquals(401, send("GET", "/api/turbines", "carol-token", null).statusCode());
		assertEquals(401, send("PUT", "/api/turbines", "bob-token", "{\"name\":\"e3\"}").statusCode());
	}

	@Test
	public void roleMappingQueryPassesWithoutToken() throws Exception {
		// Only asserts that this request is not refused with 401; any other status the application
		// returns is accepted.
		assertNotEquals(401, send("GET", "/api/userRoleMappings/query", null, null).statusCode());
	}
}
