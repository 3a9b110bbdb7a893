/*
 * Runs a full bulk publish of a space against the host's Salesforce endpoint. It sets metadata on
 * two pages, starts the publish manager, polls progress and checks the created versions. It then
 * bulk unpublishes and waits until those versions are gone. A second test shows that a run in a
 * space that was only created ends its future with an ExecutionException.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.quatatia.confluence.kb.bulk.ZBulkPublishManager;

import java.util.concurrent.ExecutionException;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

class SalesforceBulkTest extends SalesforceTestBase {

	@Test
	void spaceIsBulkPublishedWithPageMetadataCountedAndBulkUnpublished() throws Exception {
		connect();
		publishingSpace("BK");
		String a = page("BK", "One", "<p>one</p>", "one");
		String b = page("BK", "Two", "<p>two</p>", "two");
		// Sets metadata for both pages in one call: a channel, a record type and no categories.
		assertEquals(204, call("PUT", "/rest/kb/1.0/sfdc-utils/stablish-metadata-bulk?mode=free", "{\"pageIds\":[\"" + a + "\",\"" + b + "\"],\"salesforceMetadata\":"
				+ "{\"channels\":[\"IsVisibleInCsp\"],\"recordType\":{\"id\":\"012000000000001AAA\",\"name\":\"FAQ\"},\"categories\":[]}}").statusCode());

		// The run is started on the manager directly rather than over REST; it works in the
		// background, so progress is polled.
		host.getBean(ZBulkPublishManager.class).perform(host.getBean(SpaceManager.class).getSpace("BK"),
				host.getBean(UserAccessor.class).getUserByName("admin"), "", "", false, false);
		JsonNode progress = null;
		// Up to 200 polls 50 ms apart (about 10 s) until inProgress turns false.
		for (int i = 0; i < 200 && (progress == null || progress.path("inProgress").getBooleanValue()); i++) {
			Thread.sleep(50);
			progress = json(call("GET", "/rest/kb/1.0/bulk/get-progress?sleep=false", null));
		}
		assertEquals(2, progress.path("totalSuccess").getIntValue(), progress.toString());
		// The same endpoint without sleep=false must also answer 200.
		assertEquals(200, call("GET", "/rest/kb/1.0/bulk/get-progress", null).statusCode());
		assertTrue(progress.path("publishedPages").toString().contains("\"pageTitle\":\"Two\""), progress.toString());
		// The record type and channel set through the metadata call must appear on page a's online
		// version.
		assertEquals("012000000000001AAA", version(a, "Online").path("RecordTypeId").getTextValue());
		assertTrue(version(a, "Online").path("IsVisibleInCsp").getBooleanValue());
		assertEquals(200, call("PUT", "/rest/kb/1.0/bulk/cancel", null).statusCode());
		assertEquals("2", call("GET", "/rest/kb/1.0/sfdc-utils/totalPublishedPages", null).body());

		String listed = call("GET", "/rest/kb/1.0/sfdc-utils/bulkUnpublishInfo/BK?start=0&limit=10", null).body();
		assertTrue(listed.contains("\"" + a + "\"") && listed.contains("\"" + b + "\""), listed);

		// An unknown space key gets 400.
		assertEquals(400, call("POST", "/rest/kb/1.0/sfdc-utils/unpublish/NOSPACE", "null").statusCode());
		// The unpublish runs in the background; the loop below polls up to 200 times until neither
		// page has any versions left.
		call("POST", "/rest/kb/1.0/sfdc-utils/unpublish/BK", "null");
		for (int i = 0; i < 200 && !(versions(a).isEmpty() && versions(b).isEmpty()); i++) {
			Thread.sleep(50);
		}
		assertTrue(versions(a).isEmpty() && versions(b).isEmpty());
		// After the run, both pages are counted as successes.
		assertEquals(2, json(call("GET", "/rest/kb/1.0/sfdc-utils/bulkUnpublishInfo/BK?start=0&limit=10", null)).path("totalSuccess").getIntValue());
	}

	@Test
	void aFailedBulkRunEndsItsFutureWithTheError() throws Exception {
		space("NB");
		ZBulkPublishManager manager = host.getBean(ZBulkPublishManager.class);
		manager.perform(host.getBean(SpaceManager.class).getSpace("NB"), host.getBean(UserAccessor.class).getUserByName("admin"), "", "", false, false);
		// get rethrows the failure of the run wrapped in an ExecutionException.
		assertThrows(ExecutionException.class, () -> manager.getFutureTask().get());
	}
}
