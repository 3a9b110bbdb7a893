/*
 * Checked exception for a failed configuration import, carrying message and cause.
 */
package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBImportConfigException extends Exception {

	public KBImportConfigException(String message, Exception cause) {
		super(message, cause);
	}
}
