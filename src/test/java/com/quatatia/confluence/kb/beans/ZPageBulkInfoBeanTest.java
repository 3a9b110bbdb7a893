package com.quatatia.confluence.kb.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePageBulkInfoBean;

import org.junit.jupiter.api.Test;

class ZPageBulkInfoBeanTest {

	@Test
	void parsePageCopiesThePageAndTheProgressFormIsSalesforce() {
		Page page = new Page();
		page.setId(42L);
		page.setTitle("Setup");

		ZPageBulkInfoBean row = ZPageBulkInfoBean.parsePage(page);
		assertEquals(42L, row.getPageId());
		assertEquals("Setup", row.getPageTitle());
		assertEquals(page.getUrlPath(), row.getPageUrl());

		assertTrue(ZPageBulkInfoBean.parsePage(page, null, null, null) instanceof SalesforcePageBulkInfoBean);
	}
}
