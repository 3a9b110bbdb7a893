/*
 * Checked exception for a failed configuration export, carrying message and cause.
 */
package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBExportConfigException extends Exception {

	public KBExportConfigException(String message, Exception cause) {
		super(message, cause);
	}
}
