package com.quatatia.confluence.kb;

import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import org.junit.jupiter.api.Test;

class H3ScratchTest extends SalesforceTestBase {
	@Test
	void scratch() throws Exception {
		connect();
		publishingSpace("PB");
		SalesforcePublishService publish = host.getBean(SalesforcePublishService.class);
		String id = page("PB", "Long guide", "<p>" + "x".repeat(20001) + "</p>", "long");
		System.out.println("RUN " + run(publish, id, publishBean(false)));
		System.out.println("KAV " + records("Knowledge__kav"));
	}
}
