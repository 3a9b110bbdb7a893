/*
 * Checked exception that carries only a message about a null parameter.
 */
package com.quatatia.confluence.kb.exceptions;

public class NullParameterException extends Exception {

	public NullParameterException(String errorMessage) {
	    super(errorMessage);
	}
}
