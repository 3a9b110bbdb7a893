/*
 * Authentication failure carrying a message; its mapper returns that message with status 401.
 */
package com.quatatia.confluence.kb.exceptions;

public class ZUnauthorizedException extends Exception {


    public ZUnauthorizedException(String message) {
        super(message);

    }

}
