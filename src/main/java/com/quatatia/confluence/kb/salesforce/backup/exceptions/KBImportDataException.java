/*
 * Checked exception for a failed data import, carrying message and cause.
 */
package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBImportDataException extends Exception {

	public KBImportDataException(String message, Exception cause) {
		super(message, cause);
	}
}
