/*
 * Checked exception for a failed data clean, carrying message and cause.
 */
package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBCleanDataException extends Exception {

	public KBCleanDataException(String message, Exception cause) {
		super(message, cause);
	}
}
