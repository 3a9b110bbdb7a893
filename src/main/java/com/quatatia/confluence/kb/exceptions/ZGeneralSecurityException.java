/*
 * Security failure, answered with a 500 response through the internal-error mapper.
 */
package com.quatatia.confluence.kb.exceptions;

public class ZGeneralSecurityException extends ZInternalServerErrorException {

    public ZGeneralSecurityException(String message) {
        super(message);
    }

}
