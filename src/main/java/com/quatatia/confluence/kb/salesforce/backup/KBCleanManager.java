/*
 * Declares cleaning of knowledge-base data, configuration or both, each chosen by a zip flag, with
 * counters of pages and spaces removed so far.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.confluence.spaces.Space;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBCleanConfigAndDataException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBCleanConfigException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBCleanDataException;

public interface KBCleanManager extends KBProcessManager {
	
	void removeData(boolean fromZip);
	void removeConfiguration(boolean fromZip);
	void removeDataAndConfig(boolean fromZip);
	
	/**
	 * Unlike the remove methods, these for-import deletions throw checked clean exceptions and
	 * InterruptedException, so callers must handle failure or interruption.
	 */
	void deleteDataForImport(boolean fromZip, boolean isPremium, Long spaceId) throws KBCleanDataException, InterruptedException;
	void deleteConfigurationForImport(boolean fromZip, boolean isPremium, Long spaceId) throws KBCleanConfigException, InterruptedException;
	void deleteDataAndConfigForImport(boolean fromZip) throws KBCleanConfigAndDataException, InterruptedException;

	int getCurrentRemovedDataPageNumber();
	int getCurrentRemovedConfigSpaceNumber();
	void removeDataAndConfig(boolean isPremium, Space space);
	void removeSpaceBulkStatus(Long spaceId) throws Exception;
}
