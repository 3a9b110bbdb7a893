/*
 * Checked exception that carries only a message about a property type.
 */
package com.quatatia.confluence.kb.exceptions;

public class IncorrectPropertyTypeException extends Exception {

	public IncorrectPropertyTypeException(String errorMessage) {
	    super(errorMessage);
	}
}
