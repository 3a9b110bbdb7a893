/*
 * Publishes Confluence pages to Salesforce Knowledge through the plug-in's publish and upgrade
 * services and checks the records that end up on the Salesforce side. connectAndSetUpSpace runs
 * once for the class: it connects, creates space PB with publishing enabled and keeps the publish
 * service that the tests share. Each test creates its own labelled pages, starts tasks with run()
 * and a publishBean, and then finds the Knowledge__kav versions of a page through versions() and
 * version(). These look records up by page id, so the tests share one Salesforce data set without
 * seeing each other's articles.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceUpgradeService;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SalesforcePublishTest extends SalesforceTestBase {

	static SalesforcePublishService publish;

	@BeforeAll
	static void connectAndSetUpSpace() throws Exception {
		connect();
		publishingSpace("PB");
		publish = host.getBean(SalesforcePublishService.class);
	}

	@Test
	void twoLinkedPagesWithAFileArePublishedOnline() throws Exception {
		// The label "alpha" returns later as the query of the search promotion rule.
		String a = page("PB", "Alpha guide", "<p>Alpha text</p>", "alpha");
		attach(a, "notes.txt", "some notes");
		// Beta links to Alpha by Alpha's viewpage URL, and Alpha is published first so that the
		// link can be rewritten to Alpha's article.
		String b = page("PB", "Beta guide", "<p>See <a href=\"" + host.getBaseUrl() + "/pages/viewpage.action?pageId=" + a + "\">Alpha</a></p>", "beta");
		// The create metadata must list both the record type and the category that publishBean
		// uses.
		JsonNode createMeta = json(call("GET", "/rest/kb/1.0/content/" + a + "/page-createmeta", null));
		assertTrue(createMeta.toString().contains("How To") && createMeta.toString().contains("Hardware"), createMeta.toString());
		// run answers null when the task ended without reporting an error.
		assertNull(run(publish, a, publishBean(false)));
		// validate lists the links of Beta that point to other pages; the only one is Alpha.
		JsonNode links = json(call("POST", "/rest/kb/1.0/content/process/validate", "{\"pageId\":\"" + b + "\"}")).path("pageLinks");
		assertEquals(a, links.get(0).path("pageId").asText());
		assertNull(run(publish, b, publishBean(false)));

		JsonNode alpha = version(a, "Online");
		assertEquals("Alpha guide", alpha.path("Title").getTextValue());
		// The record type and the IsVisibleInPkb channel come straight from publishBean(false).
		assertEquals("012000000000002AAA", alpha.path("RecordTypeId").getTextValue());
		assertTrue(alpha.path("IsVisibleInPkb").getBooleanValue());
		String ka = alpha.path("KnowledgeArticleId").getTextValue();
		// Alpha's article path is built from the page id and the title, lower-cased with hyphens
		// for spaces: "Alpha guide" on page 123 gives kb-123-alpha-guide.
		assertTrue(version(b, "Online").path("Body__c").getTextValue().contains("/articles/Knowledge/kb-" + a + "-alpha-guide"));
		// The attachment becomes a ContentVersion whose FirstPublishLocationId is the article id,
		// not the version id.
		assertTrue(has("ContentVersion", "FirstPublishLocationId", ka, "PathOnClient", "notes.txt"));
		assertTrue(has("SearchPromotionRule", "Query", "alpha", "PromotedEntityId", ka));
		// Category selections hang off the version Id, unlike the attachment and the promotion
		// rule, which use KnowledgeArticleId.
		assertTrue(has("Knowledge__DataCategorySelection", "ParentId", alpha.path("Id").getTextValue(), "DataCategoryName", "Hardware"));
		JsonNode summary = json(call("GET", "/rest/kb/1.0/content/" + a + "/summary", null));
		assertFalse(summary.path("error").getBooleanValue());
		assertTrue(summary.path("translations").get(0).path("url").getTextValue().contains(alpha.path("Id").getTextValue()));
	}

	@Test
	void updateWritesADraftThatIsThenMadeOnlineWithNewMetadata() throws Exception {
		String id = page("PB", "Gamma guide", "<p>first</p>", "gamma");
		// The first publish with draft false leaves page version 1 online.
		run(publish, id, publishBean(false));
		// Editing through Confluence's REST API raises the page to version 2, which the edit
		// metadata then compares with the last published version, "1".
		call("PUT", "/rest/api/content/" + id, "{\"title\":\"Gamma guide\",\"body\":{\"storage\":{\"value\":\"<p>second</p>\"}}}");
		JsonNode editMeta = json(call("GET", "/rest/kb/1.0/content/" + id + "/page-editmeta", null));
		assertEquals(2, editMeta.path("pageVersion").getIntValue(), editMeta.toString());
		assertEquals("1", editMeta.path("translations").get(0).path("lastPublishedVersion").getTextValue());
		assertEquals(version(id, "Online").path("Id").getTextValue(), editMeta.path("translations").get(0).path("onlineKnowledgeArticleVersionId").getTextValue());
		// An upgrade with draft true writes the new body to a Draft and leaves the Online version
		// on the old body, as the two asserts below check.
		assertNull(run(host.getBean(SalesforceUpgradeService.class), id, publishBean(true)));
		assertTrue(version(id, "Draft").path("Body__c").getTextValue().contains("second"));
		assertTrue(version(id, "Online").path("Body__c").getTextValue().contains("first"));
		JsonNode feedback = json(call("GET", "/rest/kb/1.0/sfdc-utils/salesforce-feedback/" + id, null));
		assertTrue(feedback.path("draftKnowledgeArticleVersionUrl").getTextValue().contains(version(id, "Draft").path("Id").getTextValue()), feedback.toString());
		assertTrue(feedback.path("onlineKnowledgeArticleVersionUrl").getTextValue().contains(version(id, "Online").path("Id").getTextValue()), feedback.toString());
		assertFalse(json(call("GET", "/rest/kb/1.0/content/" + id + "/update/summary", null)).path("error").getBooleanValue());

		assertTrue(call("GET", "/rest/kb/1.0/sfdc-utils/metadata/" + id, null).body().contains("record-types"));
		// Here recordType is an object with id and name, whereas publishBean sends a plain id
		// string.
		String metadata = "{\"channels\":[\"IsVisibleInCsp\"],\"recordType\":{\"id\":\"012000000000001AAA\",\"name\":\"FAQ\"},"
				+ "\"categories\":[{\"categoryGroup\":\"Products\",\"category\":\"Software\"}]}";
		JsonNode changed = json(call("POST", "/rest/kb/1.0/sfdc-utils/metadata/" + id, metadata));
		// delta names the fields that the call changed; switching from How To to FAQ must show up
		// as RecordType.
		assertTrue(changed.path("delta").has("RecordType"), changed.toString());
		JsonNode draft = version(id, "Draft");
		assertTrue(draft.path("IsVisibleInCsp").getBooleanValue());
		assertEquals("012000000000001AAA", draft.path("RecordTypeId").getTextValue());
		assertTrue(has("Knowledge__DataCategorySelection", "ParentId", draft.path("Id").getTextValue(), "DataCategoryName", "Software"));
		// Posting the same metadata again finds Software already selected on the draft, so delta
		// has no Categories entry.
		assertFalse(json(call("POST", "/rest/kb/1.0/sfdc-utils/metadata/" + id, metadata)).path("delta").has("Categories"));

		// The publish endpoint puts the draft online; the version that was online before must
		// remain as Archived.
		assertEquals(200, call("POST", "/rest/kb/1.0/sfdc-utils/publish/" + id, null).statusCode());
		assertTrue(version(id, "Online").path("Body__c").getTextValue().contains("second"));
		assertNotNull(version(id, "Archived"));
	}

	@Test
	void unpublishAndTrashRemoveTheArticle() throws Exception {
		String a = page("PB", "Delta guide", "<p>delta</p>", "delta");
		String b = page("PB", "Epsilon guide", "<p>epsilon</p>", "epsilon");
		run(publish, a, publishBean(false));
		// b exists only as a draft, so the trash path is checked on an article that was never
		// online.
		run(publish, b, publishBean(true));
		assertEquals(200, call("DELETE", "/rest/kb/1.0/content/" + a + "/delete-publication", null).statusCode());
		assertTrue(versions(a).isEmpty());
		// Deleting the page through Confluence's REST API must also remove b's article versions.
		call("DELETE", "/rest/api/content/" + b, null);
		assertTrue(versions(b).isEmpty());
	}

	@Test
	void feedbackAndDriftFollowTheArticleInSalesforce() throws Exception {
		String id = page("PB", "Zeta guide", "<p>zeta</p>", "zeta");
		run(publish, id, publishBean(true));
		JsonNode feedback = json(call("GET", "/rest/kb/1.0/sfdc-utils/salesforce-feedback/" + id, null));
		assertFalse(feedback.path("changesInSalesforce").getBooleanValue(), feedback.toString());
		// A freshly published article has no views.
		assertEquals(0, feedback.path("views").asInt());
		assertEquals(200, call("GET", "/rest/kb/1.0/confluence-utils/confluence-feedback/" + id, null).statusCode());
		// Asked as bob, the publisher is still admin, because run() acts as admin.
		assertEquals("admin", json(call("bob", "GET", "/rest/kb/1.0/confluence-utils/confluence-feedback/" + id, null)).path("publishedByFullName").getTextValue());
		assertFalse(json(call("GET", "/rest/kb/1.0/sfdc-utils/detect/" + id, null)).path("changesInSalesforce").getBooleanValue());
		// isDeleted answers the plain text "true" or "false", not JSON.
		assertEquals("false", call("GET", "/rest/kb/1.0/sfdc-utils/isDeleted/" + id, null).body());
		String ka = version(id, "Draft").path("KnowledgeArticleId").getTextValue();
		// The draft is made online through the content endpoint, addressed by its
		// KnowledgeArticleId.
		assertEquals(200, call("POST", "/rest/kb/1.0/content/" + id + "/publish/" + ka + "/online", null).statusCode());
		assertNotNull(version(id, "Online"));

		// Deletes the article directly through the request service, outside any page action, so
		// only the isDeleted check can notice it.
		host.getBean(SalesforceRequestService.class).deleteKnowledgeArticle(ka);
		assertEquals("true", call("GET", "/rest/kb/1.0/sfdc-utils/isDeleted/" + id, null).body());
	}

	@Test
	void bodyOverTheFieldLengthFailsWithSalesforcesLimitAndLeavesNoArticle() throws Exception {
		// 20001 characters inside <p></p> exceed the body field's 20000-character limit.
		String id = page("PB", "Long guide", "<p>" + "x".repeat(20001) + "</p>", "long");
		String error = run(publish, id, publishBean(false));
		assertTrue(error.contains("Body data value too large. (max length=20000)"), error);
		// The failed publish leaves no article versions behind.
		assertTrue(versions(id).isEmpty());
	}
}
