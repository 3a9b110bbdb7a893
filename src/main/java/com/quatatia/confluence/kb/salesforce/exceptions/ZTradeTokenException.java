/*
 * Checked exception that carries only a text message.
 */
package com.quatatia.confluence.kb.salesforce.exceptions;

public class ZTradeTokenException extends Exception {

    public ZTradeTokenException(String msg) {
        super(msg);
    }
}
