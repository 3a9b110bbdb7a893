/*
 * Server-side failure carrying a message; its mapper returns that message with status 500.
 */
package com.quatatia.confluence.kb.exceptions;

public class ZInternalServerErrorException extends Exception {

    public ZInternalServerErrorException(String message) {
        super(message);
    }

}
