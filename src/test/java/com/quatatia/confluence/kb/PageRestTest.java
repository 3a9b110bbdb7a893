/*
 * Checks that the deleteProperties endpoint answers 204 and removes the article property stored on
 * a page.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;

import org.junit.jupiter.api.Test;

class PageRestTest extends PluginTestBase {

	@Test
	void forgettingAPublicationDropsTheArticleProperty() throws Exception {
		space("FG");
		String id = page("FG", "Forget me");
		ZPropertyStorageAccessor accessor = host.getBean(ZPropertyStorageAccessor.class);
		SalesforceArticlePropertyBean article = new SalesforceArticlePropertyBean();
		article.setKnowledgeArticleId("kA0000000000002");
		accessor.setArticle(id, article);
		// The 204 has no body; the assertion below confirms the property is actually gone.
		assertEquals(204, call("DELETE", "/rest/kb/1.0/sfdc-utils/deleteProperties/" + id, null).statusCode());
		assertNull(accessor.getArticle(id));
	}
}
