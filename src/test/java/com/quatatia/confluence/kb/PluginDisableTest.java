/*
 * Stops the host and checks that the export, import and clean managers have all shut down their
 * executors.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.confluence.kb.salesforce.backup.KBCleanManager;
import com.quatatia.confluence.kb.salesforce.backup.KBExportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBImportManager;

import org.junit.jupiter.api.Test;

class PluginDisableTest extends PluginTestBase {

	@Test
	void disablingThePluginShutsItsExecutorsDown() {
		KBExportManager export = host.getBean(KBExportManager.class);
		KBImportManager imports = host.getBean(KBImportManager.class);
		KBCleanManager clean = host.getBean(KBCleanManager.class);
		// After this stop, the class's @AfterAll stops the host a second time.
		host.stop();
		assertTrue(export.getExecutor().isShutdown());
		assertTrue(imports.getExecutor().isShutdown());
		assertTrue(clean.getExecutor().isShutdown());
	}
}
