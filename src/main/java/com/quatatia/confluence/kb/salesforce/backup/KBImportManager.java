/*
 * Declares imports of data, configuration or both from files, with counters of pages and spaces
 * imported so far.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import java.io.File;

public interface KBImportManager extends KBProcessManager{

	void importKBData(File dataFile);
	void importKBConfiguration(File configFile);
	void importKBConfigAndData(File backupFile, File configFile);
	
	int getCurrentImportedDataPageNumber();
	int getCurrentImportedConfigSpaceNumber();
}
