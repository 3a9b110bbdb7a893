/*
 * Describes a failed operation on a property of a Confluence space, built the same way as the
 * content-property exception. It keeps the operation, space key, property key, optional property
 * object and wrapped exception. The wrapped message is copied at construction for getMessage.
 */
package com.quatatia.confluence.kb.exceptions;

import com.atlassian.confluence.api.model.content.JsonSpaceProperty;

public class StorageSpacePropertyException extends Exception {

    private final Operation operation;
    private final String spaceKey;
    private final String propertyKey;
    private final JsonSpaceProperty jsonSpaceProperty;
    private final String originalMessage;
    private final Exception originalException;

    /**
     * The second argument is stored as the space key; originalException must not be null, since
     * its message is read here.
     */
    public StorageSpacePropertyException(Operation operation, String contentId, String propertyKey, JsonSpaceProperty jsonSpaceProperty, Exception originalException) {
        super(originalException);
        this.operation = operation;
        this.spaceKey = contentId;
        this.propertyKey = propertyKey;
        this.jsonSpaceProperty = jsonSpaceProperty;
        this.originalMessage = originalException.getMessage();
        this.originalException = originalException;
    }

    /**
     * Returns the stored space key.
     */
    public String getContentId() {
        return spaceKey;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    @Override
    public String getMessage() {
        // Without a property object, the constructor's key is shown; with one, the property's key
        // and value are shown.
        if (jsonSpaceProperty == null) {
            return "Failed to " + Operation.getOperationAsString(operation)
                    + " Storage Space Property with key=" + propertyKey
                    + " in spaceKey=" + spaceKey
                    + ". " + originalMessage;
        } else {
            return "Failed to " + Operation.getOperationAsString(operation)
                    + " Storage Property with key=" + jsonSpaceProperty.getKey()
                    + ", with value=" + jsonSpaceProperty.getValue()
                    + ",  in spaceKey=" + spaceKey
                    + ". " + originalMessage;
        }
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        System.out.println("StorageSpacePropertyException Original Exception:");
        originalException.printStackTrace();
    }
}
