package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBExportConfigAndDataException extends Exception {

	private final boolean autoBackup;

	public KBExportConfigAndDataException(String message, boolean autoBackup, Exception cause) {
		super(message, cause);
		this.autoBackup = autoBackup;
	}

	/**
	 * True when the failed export was an automatic backup rather than one a user asked for.
	 */
	public boolean isAutoBackup() {
		return autoBackup;
	}
}
