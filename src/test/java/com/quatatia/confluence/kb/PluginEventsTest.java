/*
 * Checks what plug-in lifecycle events leave behind. Enabling stores exactly one ZCrypto row. A
 * page update in another space gives TS default settings only while TS has none, and settings
 * saved to TS later survive the next update.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.ZCrypto;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PluginEventsTest extends PluginTestBase {

	@Test
	void enablingThePluginStoresOneKeyset() {
		assertEquals(1, host.getBean(ActiveObjects.class).count(ZCrypto.class));
	}

	@Test
	void aPageUpdateGivesSpaceTSSettingsOnlyWhileItHasNone() throws Exception {
		// A login holding the host's Salesforce URL and an access token is stored before any page
		// is updated.
		SalesforceCredentials login = new SalesforceCredentials();
		login.setInstanceUrl(host.getSalesforceUrl());
		login.setDecryptedAuthAccessToken("token");
		host.getBean(ZSettingsManager.class).getSettingsService().setCredentials(login);
		space("TS");
		space("EV");
		String id = page("EV", "Updated");
		// The update is made in EV, not in TS, yet it is what gives TS its settings.
		assertEquals(200, call("PUT", "/rest/api/content/" + id, "{\"title\":\"Updated\",\"body\":{\"storage\":{\"value\":\"<p>v2</p>\"}}}").statusCode());
		SpaceSettingsPropertyBean settings = (SpaceSettingsPropertyBean) host.getBean(ZPropertyStorageAccessor.class).getSpaceSettings("TS");
		assertEquals("freeForm", settings.getBehavior());
		assertTrue(settings.isEnabled());
		// Groups are compared as a set, so their order does not matter.
		assertEquals(Set.of("conf-ssss", "group2"), new HashSet<>(settings.getGroups()));
		// TS now has saved settings with behavior free, and the next update must leave them in
		// place rather than write freeForm.
		call("POST", "/rest/kb/1.0/wizard/save-config/TS", "{\"enabled\":true,\"groups\":[\"confluence-administrators\"],\"behavior\":\"free\"}");
		call("PUT", "/rest/api/content/" + id, "{\"title\":\"Updated\",\"body\":{\"storage\":{\"value\":\"<p>v3</p>\"}}}");
		assertEquals("free", ((SpaceSettingsPropertyBean) host.getBean(ZPropertyStorageAccessor.class).getSpaceSettings("TS")).getBehavior());
	}
}
