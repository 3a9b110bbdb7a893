/*
 * Describes a failed operation on a property of a Confluence content item. It keeps the operation,
 * content ID, property key, optional property object and the wrapped exception. The wrapped
 * exception's message is copied at construction so getMessage can build one line of text.
 */
package com.quatatia.confluence.kb.exceptions;

import com.atlassian.confluence.api.model.content.JsonContentProperty;

public class StorageContentPropertyException extends Exception {

    private final Operation operation;
    private final String contentId;
    private final String propertyKey;
    private final JsonContentProperty jsonContentProperty;
    private final String originalMessage;
    private final Exception originalException;

    /**
     * originalException must not be null, since its message is read here; jsonContentProperty may
     * be null.
     */
    public StorageContentPropertyException(Operation operation, String contentId, String propertyKey, JsonContentProperty jsonContentProperty, Exception originalException) {
        super(originalException);
        this.operation = operation;
        this.contentId = contentId;
        this.propertyKey = propertyKey;
        this.jsonContentProperty = jsonContentProperty;
        this.originalMessage = originalException.getMessage();
        this.originalException = originalException;
    }

    public String getContentId() {
        return contentId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    @Override
    public String getMessage() {
        // Without a property object, the key passed to the constructor is shown; with one, the
        // property's own key and value are shown instead.
        if (jsonContentProperty == null) {
            return "Failed to " + Operation.getOperationAsString(operation)
                    + " Storage Content Property with key=" + propertyKey
                    + " in contentId=" + contentId
                    + ". " + originalMessage;
        } else {
            return "Failed to " + Operation.getOperationAsString(operation)
                    + " Storage Content Property with key=" + jsonContentProperty.getKey()
                    + ", with value=" + jsonContentProperty.getValue()
                    + ",  in contentId=" + contentId
                    + ". " + originalMessage;
        }
    }

    @Override
    public void printStackTrace() {
        // The standard trace comes first, then a marker line on standard output, then the wrapped
        // exception's own trace.
        super.printStackTrace();
        System.out.println("StorageContentPropertyException Original Exception:");
        originalException.printStackTrace();
    }
}
