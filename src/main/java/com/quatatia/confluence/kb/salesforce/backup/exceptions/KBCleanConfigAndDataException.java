package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBCleanConfigAndDataException extends Exception {

	private final boolean backup;

	public KBCleanConfigAndDataException(String message, boolean backup, Exception cause) {
		super(message, cause);
		this.backup = backup;
	}

	/**
	 * Whether a backup of the previous data was asked for before cleaning.
	 */
	public boolean isBackup() {
		return backup;
	}
}
