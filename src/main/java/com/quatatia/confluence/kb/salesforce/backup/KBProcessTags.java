/*
 * Holds the fixed file names, name prefixes and extensions used for backup files.
 */
package com.quatatia.confluence.kb.salesforce.backup;

public class KBProcessTags {
	public static final String KB_CONFIG_FILE_NAME = "KB_Configuration.xml";
	public static final String KB_DATA_FILE_NAME = "KB_Data.xml";

	/**
	 * Each prefix ends in an underscore, so KB_DATA + "x" + DOT_XML gives "KB_Data_x.xml".
	 */
	public static final String KB_CONFIG = "KB_Configuration_";
	public static final String KB_DATA = "KB_Data_";
	public static final String KB_AUTO_BACKUP = "KB_AutoBackup_";
	public static final String KB_BACKUP = "KB_Backup_";

	public static final String DOT_XML = ".xml";
	public static final String DOT_ZIP = ".zip";
}
