/*
 * Stores a page history holding two publish records, one with no target and one for Zendesk. The
 * history endpoint must list only the one with no target, tagged with the page id.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;
import com.quatatia.confluence.kb.zendesk.target.ZendeskTarget;

import java.util.Date;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

class PublicationHistoryTest extends PluginTestBase {

	/** publication history: records written without a target (as Salesforce writes them) are listed; Zendesk's are not */
	@Test
	void historyListsTheSalesforceRecordsOfThePage() throws Exception {
		space("HI");
		String pageId = page("HI", "History");
		// The builder is reused, so both records share the user, version, date and transaction id.
		// The second differs only by the target set before its build.
		HistoryRecordBean.Builder record = new HistoryRecordBean.Builder().action(HistoryRecordBean.Actions.PUBLISH)
				.user("admin").version("1").actionDate(new Date()).transactionId(UUID.randomUUID());
		HistoryPropertyBean history = new HistoryPropertyBean.Builder().addHistoryRecord(record.build())
				.addHistoryRecord(record.target(ZendeskTarget.NAME).build()).build();
		host.getBean(ZPropertyStorageAccessor.class).setHistory(pageId, history);

		JsonNode entries = json(call("GET", "/rest/kb/1.0/history/get-history/" + pageId, null));
		assertEquals(1, entries.size());
		assertEquals("PUBLISH", entries.get(0).path("action").getTextValue());
		// versionPageId is the id of the page the history was stored on.
		assertEquals(pageId, entries.get(0).path("versionPageId").getTextValue());
	}
}
