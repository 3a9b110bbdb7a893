/*
 * Checks the space wizard's REST endpoints against the space settings screen and the stored
 * properties: saving a config turns the screen's redirect into a page, labels are counted per
 * space, and space web items follow the configured groups.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import org.junit.jupiter.api.Test;

class SpaceWizardTest extends PluginTestBase {

	@Test
	void savedConfigIsReadBackByTheSpaceSettingsScreen() throws Exception {
		space("WZ");
		String settingsScreen = "/spaces/knowledge-bridge/spaceSettings.action?key=WZ";
		// Without saved settings the screen redirects, which shows as 302.
		assertEquals(302, call("GET", settingsScreen, null).statusCode());
		assertEquals(200, call("POST", "/rest/kb/1.0/wizard/save-config/WZ",
				"{\"enabled\":true,\"groups\":[\"confluence-administrators\"],\"behavior\":\"descendants\",\"publishLabels\":true}").statusCode());
		assertEquals(200, call("GET", settingsScreen, null).statusCode());
		// The config sent behavior "descendants", yet the stored behaviour reads free.
		assertEquals("free", ((SpaceSettingsPropertyBean) host.getBean(ZPropertyStorageAccessor.class).getSpaceSettings("WZ")).getBehavior());
	}

	@Test
	void labelsOfTheSpaceAreListedMostUsedFirst() throws Exception {
		space("LB");
		// faq sits on both pages and howto on one, so faq comes first among the two labels.
		page("LB", "One", "faq", "howto");
		page("LB", "Two", "faq");
		String body = call("GET", "/rest/kb/1.0/wizard/confluence-labels/LB", null).body();
		assertEquals(2, JSON.readTree(body).path("size").getIntValue());
		assertEquals("faq", JSON.readTree(body).path("labels").get(0).path("name").getTextValue());
	}

	@Test
	void spaceItemsShowOnlyToUsersOfTheConfiguredGroups() throws Exception {
		space("GR");
		call("POST", "/rest/kb/1.0/wizard/save-config/GR", "{\"enabled\":true,\"groups\":[\"confluence-administrators\"]}");
		assertTrue(call("admin", "GET", "/?spaceKey=GR", null).body().contains("kb-space-bulk"));
		// bob is not in confluence-administrators, so the bulk item is missing for him.
		assertFalse(call("bob", "GET", "/?spaceKey=GR", null).body().contains("kb-space-bulk"));
	}
}
