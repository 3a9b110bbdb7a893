/*
 * Shared fixture for the integration tests. Before each test class it declares two users and
 * starts the host, and after the class it stops the host. All HTTP calls go through one client
 * that keeps cookies. Helpers create spaces and pages through the REST API and parse JSON replies.
 */
package com.quatatia.confluence.kb;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.ConfluenceStandIn;

/** Starts the plug-in in the host stand-in once per test class; calls it over HTTP as a named user. */
abstract class PluginTestBase {

	static final ObjectMapper JSON = new ObjectMapper();
	static ConfluenceStandIn host;
	/** keeps the host's session cookie between calls, as a browser does */
	static HttpClient client;

	@BeforeAll
	static void startHost() throws Exception {
		// Users are given as name:group pairs before start: admin is in the administrators group
		// and bob in writers.
		System.setProperty("standin.users", "admin:confluence-administrators,bob:writers");
		host = ConfluenceStandIn.start(0);
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@AfterAll
	static void stopHost() {
		host.stop();
	}

	static HttpResponse<String> call(String user, String method, String path, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> call(String method, String path, String json) throws Exception {
		return call("admin", method, path, json);
	}

	static JsonNode json(HttpResponse<String> response) throws Exception {
		return JSON.readTree(response.body());
	}

	static void space(String key) throws Exception {
		// The key and name are placed into the JSON unescaped, so they must not contain quotes.
		call("POST", "/rest/api/space", "{\"key\":\"" + key + "\",\"name\":\"" + key + "\"}");
	}

	/** a page with labels, answering its id */
	static String page(String spaceKey, String title, String... labels) throws Exception {
		// The title is inserted unescaped, while labels are serialized by Jackson; with no labels
		// the field is [].
		String body = "{\"type\":\"page\",\"title\":\"" + title + "\",\"space\":{\"key\":\"" + spaceKey + "\"},\"body\":{\"storage\":{\"value\":\"<p>"
				+ title + "</p>\"}},\"labels\":" + JSON.writeValueAsString(labels) + "}";
		// A reply without an id field makes getTextValue return null.
		return json(call("POST", "/rest/api/content", body)).path("id").getTextValue();
	}
}
