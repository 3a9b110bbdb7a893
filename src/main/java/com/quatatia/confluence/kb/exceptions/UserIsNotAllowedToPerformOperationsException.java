/*
 * Signals that the current user lacks permission for one of five actions, and carries that action
 * so getMessage can return matching text. Because it is a ZForbiddenException, throwing it from a
 * REST resource yields a 403 response through ZForbiddenExceptionMapper.
 */
package com.quatatia.confluence.kb.exceptions;

public class UserIsNotAllowedToPerformOperationsException extends ZForbiddenException {

    /**
     * This nested enum is separate from the package-level Operation enum that the storage
     * exceptions use.
     */
    public enum Operation {
        PUBLISH_PAGE,
        UPDATE_PAGE,
        DELETE_PAGE,
        UPDATE_METADATA,
        AUTHENTICATE;
    }

    private final Operation operation;

    public UserIsNotAllowedToPerformOperationsException(Operation operation) {
        this.operation = operation;
    }

    @Override
    public String getMessage() {
        switch (operation) {
            case PUBLISH_PAGE:
                return "User is not allowed to publish pages to Salesforce";
            case UPDATE_PAGE:
                return "User is not allowed to update pages to Salesforce";
            case DELETE_PAGE:
                return "User is not allowed to delete Knowledge Articles";
            case UPDATE_METADATA:
                return "User is not allowed to update page metadata";
            case AUTHENTICATE:
                return "User is not allowed to authenticate to Salesforce, needs to be an admin.";
            default:
                return "Unknown permission error";
        }
    }
}
