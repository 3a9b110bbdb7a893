/*
 * Checked exception for a failed data export, carrying message and cause.
 */
package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBExportDataException extends Exception {

	public KBExportDataException(String message, Exception cause) {
		super(message, cause);
	}
}
