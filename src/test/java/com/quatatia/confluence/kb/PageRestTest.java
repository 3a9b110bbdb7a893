package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;
import com.quatatia.confluence.kb.target.Target;

import java.util.Date;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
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
		assertEquals(204, call("DELETE", "/rest/kb/1.0/sfdc-utils/deleteProperties/" + id, null).statusCode());
		assertNull(accessor.getArticle(id));
	}

	@Test
	void historyListsTheRecordsOfThePage() throws Exception {
		space("HI");
		String id = page("HI", "With history");
		HistoryRecordBean record = new HistoryRecordBean.Builder().target(Target.SALESFORCE.getName()).action("PUBLISH").user("admin")
				.version("1").actionDate(new Date()).transactionId(UUID.randomUUID()).build();
		host.getBean(ZPropertyStorageAccessor.class).setHistory(id, new HistoryPropertyBean.Builder().addHistoryRecord(record).build());
		JsonNode history = json(call("GET", "/rest/kb/1.0/history/get-history/" + id, null));
		assertEquals(1, history.size());
		assertEquals("PUBLISH", history.get(0).path("action").getTextValue());
	}
}
