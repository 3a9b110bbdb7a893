/*
 * Checked exception thrown by ZSearchManagerImpl when ContentSearch cannot be instantiated.
 */
package com.quatatia.confluence.kb.exceptions;

public class ZUnsupportedEnvironmentException extends Exception {
    public ZUnsupportedEnvironmentException(String message) {
        super(message);
    }
}
