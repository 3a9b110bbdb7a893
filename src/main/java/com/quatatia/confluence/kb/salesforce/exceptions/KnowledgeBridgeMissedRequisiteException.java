/*
 * Checked exception for a failed requisite check, with the four usual constructor forms that pass
 * through to Exception.
 */
package com.quatatia.confluence.kb.salesforce.exceptions;

public class KnowledgeBridgeMissedRequisiteException extends Exception {

	public KnowledgeBridgeMissedRequisiteException() {
		super();
		
	}

	/**
	 * Only this constructor prefixes the text with "Problem validating requisites: ". The
	 * message-and-cause constructor passes its message through unchanged.
	 */
	public KnowledgeBridgeMissedRequisiteException(String message) {
		super("Problem validating requisites: "+message);
	}

	public KnowledgeBridgeMissedRequisiteException(String message, Throwable cause) {
		super(message, cause);
		
	}

	public KnowledgeBridgeMissedRequisiteException(Throwable cause) {
		super(cause);
		
	}

}
