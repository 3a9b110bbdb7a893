/*
 * Tests the bulk REST endpoints: the page tree of a space, the bare error when spaceKey is
 * missing, and the validate-then-summary flow that sorts pages by whether they carry an article
 * property.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

class BulkRestTest extends PluginTestBase {

	@Test
	void treeOfTheSpaceListsItsPages() throws Exception {
		space("TR");
		page("TR", "Root page");
		String tree = call("GET", "/rest/kb/1.0/bulk/tree?spaceKey=TR&mode=free", null).body();
		assertTrue(tree.contains("Root page"), tree);
	}

	@Test
	void treeOfAMissingSpaceIsABadRequest() throws Exception {
		// Without spaceKey the whole body is the error text.
		assertEquals("invalid Space", call("GET", "/rest/kb/1.0/bulk/tree?mode=free", null).body());
	}

	@Test
	void summarySortsPagesIntoUpdateAndIgnored() throws Exception {
		space("BS");
		call("POST", "/rest/kb/1.0/wizard/save-config/BS", "{\"enabled\":true,\"groups\":[\"confluence-administrators\"]}");
		String published = page("BS", "Published");
		page("BS", "Never published");
		// Only the Published page gets an article, so it counts toward pagesToUpdate and the other
		// page toward pagesToBeIgnored.
		SalesforceArticlePropertyBean article = new SalesforceArticlePropertyBean();
		article.setKnowledgeArticleId("kA0000000000001");
		article.setCurrentPageId(published);
		host.getBean(ZPropertyStorageAccessor.class).setArticle(published, article);
		JsonNode summary = summary("BS");
		assertEquals(1, summary.path("pagesToUpdate").size());
		assertEquals(1, summary.path("pagesToBeIgnored").size());
	}

	@Test
	void summaryOfAnUnknownSpaceIsAnError() throws Exception {
		assertEquals("Invalid Space Key(NOPE)", summary("NOPE").path("errorMessage").getTextValue());
	}

	private static JsonNode summary(String spaceKey) throws Exception {
		// Validation runs in the background and answers with a monitoring id.
		int id = json(call("PUT", "/rest/kb/1.0/bulk/validate?spaceKey=" + spaceKey, null)).path("monitoringId").getIntValue();
		// Polls every 50 ms, up to 100 times (about 5 s), until status reads null. The summary is
		// fetched even if the loop runs out.
		for (int i = 0; i < 100 && !json(call("GET", "/rest/kb/1.0/bulk/status/" + id, null)).path("status").isNull(); i++) {
			Thread.sleep(50);
		}
		return json(call("GET", "/rest/kb/1.0/bulk/summary?spaceKey=" + spaceKey, null));
	}
}
