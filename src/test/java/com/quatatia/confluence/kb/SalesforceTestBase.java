/*
 * Helpers shared by the Salesforce tests. They save OAuth credentials through the admin screen,
 * sign in by replaying the authorize redirect against the Salesforce host, create spaces, pages
 * and attachments through Confluence's REST API, start publish tasks and poll them to the end, and
 * read tables of the Salesforce server through its records endpoint. connect(String) saves
 * credentials before reading the connection screen and reuses the session part of that screen's
 * production_ state. Article versions are matched to pages by the UrlName prefix kb-<pageId>-.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.task.ZExecutable;
import com.quatatia.confluence.kb.task.ZTasksOperationManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

/** The plug-in connected to the Salesforce stand-in as an admin would do it, and calls to read the stand-in's state. */
abstract class SalesforceTestBase extends PluginTestBase {

	/**
	 * The same key is saved as the consumer key and sent as client_id in signIn, so the two must
	 * stay equal.
	 */
	static final String KEY = "standin-consumer-key";

	/**
	 * Encodes query values such as URLs whose ':' and '/' would otherwise break the query string.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A new HttpClient does not follow redirects by default, so a 302 stays the answer and its
	 * Location header can be read.
	 */
	static HttpResponse<String> sf(String method, String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getSalesforceUrl() + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The records endpoint answers a JSON array holding every record of the named table.
	 */
	static JsonNode records(String table) throws Exception {
		return JSON.readTree(sf("GET", "/standin/records?table=" + table).body());
	}

	/** OAuth credentials screen, then the web-server flow started from the connection screen of this session. */
	static String connect(String state) throws Exception {
		saveCredentials();
		// The sign-in link carries state=production_<session>; the capture group stops at the
		// attribute's closing quote.
		Matcher session = Pattern.compile("state=production_([^\"]+)\"").matcher(call("GET", "/admin/knowledge-bridge/salesforceAuthentication.action", null).body());
		assertTrue(session.find());
		// The given prefix takes the place of "production": "" gives "_<session>" and "preview"
		// gives "preview_<session>".
		return signIn(state + "_" + session.group(1));
	}

	static void saveCredentials() throws Exception {
		call("GET", "/admin/knowledge-bridge/salesforceOAuthCredentials.action?action=save&consumerKey=" + KEY
				+ "&consumerSecret=standin-consumer-secret&customDomain=" + enc(host.getSalesforceUrl()), null);
	}

	/** the stand-in's authorize page redirects to the plug-in's callback with this state */
	static String signIn(String state) throws Exception {
		String callback = host.getBaseUrl() + "/plugins/servlet/oauth/_callback";
		// The authorize endpoint redirects to the callback with a code and the state; get() throws
		// if no Location header comes back.
		String location = sf("GET", "/services/oauth2/authorize?response_type=code&client_id=" + KEY + "&redirect_uri=" + enc(callback)
				+ "&state=" + state).headers().firstValue("Location").get();
		// The callback redirects to an admin screen whose query carries message=, previewMessage=
		// or errorMessage=; without a Location header the answer is "".
		return call("GET", location.substring(host.getBaseUrl().length()), null).headers().firstValue("Location").orElse("");
	}

	static void connect() throws Exception {
		assertTrue(connect("").contains("message="));
	}

	/** a space whose settings let admin publish */
	static void publishingSpace(String key) throws Exception {
		space(key);
		// Enables publishing for the administrators group, which admin belongs to.
		call("POST", "/rest/kb/1.0/wizard/save-config/" + key, "{\"enabled\":true,\"groups\":[\"confluence-administrators\"],\"publishLabels\":true}");
	}

	static String page(String spaceKey, String title, String body, String label) throws Exception {
		// The body is JSON-escaped through writeValueAsString because it holds quotes, while the
		// title, space key and label are inserted as they are and must contain no quotes.
		return json(call("POST", "/rest/api/content", "{\"type\":\"page\",\"title\":\"" + title + "\",\"space\":{\"key\":\"" + spaceKey
				+ "\"},\"body\":{\"storage\":{\"value\":" + JSON.writeValueAsString(body) + "}},\"labels\":[\"" + label + "\"]}")).path("id").getTextValue();
	}

	static void attach(String pageId, String fileName, String text) throws Exception {
		// Hand-built multipart body with the boundary "b" that the Content-Type header announces.
		String multipart = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--b--\r\n";
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/api/content/" + pageId + "/child/attachment"))
				.header("Authorization", "Basic YWRtaW46eA==").header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofString(multipart)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** the versions of the article a page was published to */
	static List<JsonNode> versions(String pageId) throws Exception {
		List<JsonNode> versions = new ArrayList<>();
		for (JsonNode v : records("Knowledge__kav")) {
			// The trailing hyphen keeps page 12 from matching page 123, since "kb-12-" is not a
			// prefix of "kb-123-".
			if (v.path("UrlName").getTextValue().startsWith("kb-" + pageId + "-")) {
				versions.add(v);
			}
		}
		return versions;
	}

	/**
	 * Answers the first version of the page with the given PublishStatus, or null if there is
	 * none.
	 */
	static JsonNode version(String pageId, String status) throws Exception {
		for (JsonNode v : versions(pageId)) {
			if (v.path("PublishStatus").getTextValue().equals(status)) {
				return v;
			}
		}
		return null;
	}

	/** runs a publish or update as admin's call to the REST endpoint does right after its licence check; answers the error text, or null.
	 * An error is reported until the task ends, then once more, then no more. */
	static String run(ZExecutable service, String pageId, String beanJson) throws Exception {
		ZPagePublishBean bean = JSON.readValue(beanJson, ZPagePublishBean.class);
		bean.setPageId(pageId);
		// Sets admin as the thread's user before the handler starts the task, so the publish runs
		// with admin as its user.
		AuthenticatedUserThreadLocal.set(host.getBean(UserAccessor.class).getUserByName("admin"));
		// process answers the task id that the status endpoint is polled with.
		int id = host.getBean(ZTasksOperationManager.class).getHandler().process(service, bean);
		String error = null;
		// Polls at most 200 times with 50 ms pauses, so a task gets roughly ten seconds.
		for (int i = 0; i < 200; i++) {
			JsonNode status = json(call("GET", "/rest/kb/1.0/content/process/" + id + "/status", null));
			// An error status is stored and polling goes on; only a null status ends the loop, and
			// the last error seen, or null, is returned.
			if (status.path("isError").getBooleanValue()) {
				error = status.path("status").getTextValue();
			} else if (status.path("status").isNull()) {
				return error;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("task still running");
	}

	/** whether a record of the table has all these field values */
	static boolean has(String table, String... fieldsAndValues) throws Exception {
		for (JsonNode record : records(table)) {
			boolean all = true;
			// Arguments come in field/value pairs; an odd count throws on the missing value, and a
			// missing field reads as "" through asText.
			for (int i = 0; i < fieldsAndValues.length; i += 2) {
				all &= fieldsAndValues[i + 1].equals(record.path(fieldsAndValues[i]).asText());
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	static String publishBean(boolean draft) {
		// The draft flag applies to the single en_US translation; the channel, record type and
		// category are fixed.
		return "{\"channels\":[\"IsVisibleInPkb\"],\"recordType\":\"012000000000002AAA\",\"categories\":[{\"categoryGroup\":\"Products\",\"category\":\"Hardware\"}],"
				+ "\"translations\":[{\"language\":\"en_US\",\"draft\":" + draft + "}]}";
	}

}
