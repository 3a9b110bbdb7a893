/*
 * Checked exception for a failed configuration clean, carrying message and cause.
 */
package com.quatatia.confluence.kb.salesforce.backup.exceptions;

public class KBCleanConfigException extends Exception {

	public KBCleanConfigException(String message, Exception cause) {
		super(message, cause);
	}
}
