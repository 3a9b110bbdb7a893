package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.confluence.spaces.Space;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBExportConfigAndDataException;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatus;

import java.io.File;

/**
 * Export side of the backup. It writes a space's data and configuration to files and reports
 * progress through getExportStatus and getCurrentExportedDataPageNumber, which KBResetSpace polls.
 * The getExecutor it inherits from KBProcessManager runs the asynchronous reset with backup.
 */
public interface KBExportManager extends KBProcessManager {
	/**
	 * Generate a backup for all the spaces, configurations and articles.
	 */
	void generateBackup();

	/**
	 * Generate a data and configuration backup for the space.
	 */
	void generateBackupForSpace(Space space);
	
	/**
	 * Generate a data and configuration backup for the space.
	 */
	void generateAutomaticBackup(Space space) throws KBExportConfigAndDataException, InterruptedException;


	/**
	 * Export and write down on disk the data for the given space key
	 */
	File exportData(String spaceKey);

	/**
	 * 
	 * Export and write down on disk the configuration for the given space key
	 */
	File exportConfiguration(String spaceKey);

	/**
	 * Returns the number of data pages exported so far; a negative value while
	 * the export is still preparing its data.
	 */
	int getCurrentExportedDataPageNumber();
	
	/**
	 * Gets export status of backup<br>
	 * <br>
	 * 
	 * @return a KBSynchronizationStatus bean with the following properties:
	 * import system state, success message, error message, estimated data pages number, estimated configuration spaces number,current data pages and current conf 
	 */
	KBSynchronizationStatus getExportStatus();
}
