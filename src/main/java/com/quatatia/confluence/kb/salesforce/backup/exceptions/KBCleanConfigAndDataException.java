/*
 * Checked exception for a failed clean of both configuration and data.
 */
package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBCleanConfigAndDataException extends Exception {

	public KBCleanConfigAndDataException(String message, boolean backup, Exception cause) {
		super(message, cause);
	}
}
