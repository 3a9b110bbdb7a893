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
		String a = page("PB", "Alpha guide", "<p>Alpha text</p>", "alpha");
		String b = page("PB", "Beta guide", "<p>See <a href=\"/confluence/pages/viewpage.action?pageId=" + a + "\">Alpha</a></p>", "beta");
		System.out.println("RUN A " + run(publish, a, publishBean(false)));
		System.out.println("RUN B " + run(publish, b, publishBean(false)));
		System.out.println("KAV " + records("Knowledge__kav"));
		System.out.println("DEL " + call("DELETE", "/rest/kb/1.0/content/" + a + "/delete-publication", null).body());
		System.out.println("KAV " + records("Knowledge__kav"));
		System.out.println("RUN U " + run(host.getBean(SalesforceUpgradeService.class), b, publishBean(true)));
		System.out.println("SUM " + call("GET", "/rest/kb/1.0/content/" + b + "/update/summary", null).body());
	}
}
