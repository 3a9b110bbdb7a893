package com.quatatia.confluence.kb.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePublishBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskAuthBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

/**
 * REST bodies arrive as the base types and are cast to the target's subclass.
 */
class ZAuthBeanJsonTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	void authBeanRoundTripKeepsTheSubclass() throws Exception {
		SalesforceAuthBean sent = new SalesforceAuthBean();
		sent.setCode("abc");
		sent.setPreview(true);
		ZAuthBean read = mapper.readValue(mapper.writeValueAsString(sent), ZAuthBean.class);
		assertTrue(((SalesforceAuthBean) read).isPreview());
		assertEquals("abc", ((SalesforceAuthBean) read).getCode());

		assertTrue(mapper.readValue("{\"code\":\"x\"}", ZAuthBean.class) instanceof SalesforceAuthBean);
		assertEquals("u", ((ZendeskAuthBean) mapper.readValue("{\"target\":\"zendesk\",\"url\":\"u\"}", ZAuthBean.class)).getUrl());
	}

	@Test
	void publishBodyNamesItsTarget() throws Exception {
		assertTrue(mapper.readValue("{\"pageId\":\"1\"}", ZPagePublishBean.class) instanceof SalesforcePublishBean);
		ZPagePublishBean read = mapper.readValue("{\"target\":\"zendesk\",\"pageId\":\"1\",\"sectionId\":7}", ZPagePublishBean.class);
		assertEquals(7L, ((ZendeskPublishBean) read).getSectionId());
	}
}
