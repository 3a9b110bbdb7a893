/*
 * Checked exception that carries only a message about a property category.
 */
package com.quatatia.confluence.kb.exceptions;

public class IncorrectPropertyCategoryException extends Exception {
    public IncorrectPropertyCategoryException(String errorMessage) {
        super(errorMessage);
    }
}
