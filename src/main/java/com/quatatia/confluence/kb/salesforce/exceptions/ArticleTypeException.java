/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.quatatia.confluence.kb.salesforce.exceptions;

public class ArticleTypeException extends Exception {

	public ArticleTypeException(String message) {
		super(message);
	}
}
