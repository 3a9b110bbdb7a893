/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.quatatia.confluence.kb.salesforce.exceptions;

public class LanguageException extends Exception {

	public LanguageException(String message) {
		super(message);
	}
}
