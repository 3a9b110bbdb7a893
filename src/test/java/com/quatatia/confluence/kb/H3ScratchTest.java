package com.quatatia.confluence.kb;

import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceUpgradeService;
import org.junit.jupiter.api.Test;

class H3ScratchTest extends SalesforceTestBase {
	@Test
	void scratch() throws Exception {
		connect();
		publishingSpace("PB");
		SalesforcePublishService publish = host.getBean(SalesforcePublishService.class);
		String a = page("PB", "Delta guide", "<p>delta</p>", "delta");
		String b = page("PB", "Epsilon guide", "<p>epsilon</p>", "epsilon");
		System.out.println("RUN A " + run(publish, a, publishBean(false)));
		System.out.println("RUN B " + run(publish, b, publishBean(true)));
		System.out.println("DEL " + call("DELETE", "/rest/kb/1.0/content/" + a + "/delete-publication", null).body());
		System.out.println("KAV " + records("Knowledge__kav"));
		System.out.println("TRASH " + call("DELETE", "/rest/api/content/" + b, null).statusCode());
		System.out.println("KAV " + records("Knowledge__kav"));
		System.out.println("ART " + host.getBean(com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor.class).getArticle(b));
		try { host.getBean(com.quatatia.confluence.kb.salesforce.publish.SalesforceDeleteService.class).publicationDelete(b); } catch (Exception e) { e.printStackTrace(System.out); }
	}
}
