/*
 * Checked exception raised when one Text Area (Rich) field was picked as an article body but the
 * same article type defines others. It keeps both the type name and the chosen field name so
 * callers can report or inspect them, and both can be replaced through setters.
 */
package com.quatatia.confluence.kb.salesforce.exceptions;

public class SeveralArticleBodyFieldsException extends Exception {
    
    private String currentArticleType;
    private String currentArticleBody;
    
    /**
     * Builds the message from both values. For example, type "FAQ" and body "Answer__c" give
     * "'Answer__c' field was picked as article body but there are other Text Area (Rich) fields
     * defined for 'FAQ'.".
     */
    public SeveralArticleBodyFieldsException(String currentArticleType, String currentArticleBody){
        super("'"+currentArticleBody+"' field was picked as article body but there are other Text Area (Rich) fields defined for '"+currentArticleType+"'.");
        this.currentArticleType = currentArticleType;
        this.currentArticleBody = currentArticleBody;
    }
    
    public SeveralArticleBodyFieldsException(String message, String currentArticleType, String currentArticleBody){
        super(message);
        this.currentArticleType = currentArticleType;
        this.currentArticleBody = currentArticleBody;
    }

    /**
     * These two constructors set neither field, so both getters return null unless the setters are
     * used.
     */
    public SeveralArticleBodyFieldsException(String message, Throwable cause) {
        super(message, cause);
    }

    public SeveralArticleBodyFieldsException(Throwable cause) {
        super(cause);
    }

    public String getCurrentArticleType() {
        return currentArticleType;
    }

    public void setCurrentArticleType(String currentArticleType) {
        this.currentArticleType = currentArticleType;
    }

    public String getCurrentArticleBody() {
        return currentArticleBody;
    }

    public void setCurrentArticleBody(String currentArticleBody) {
        this.currentArticleBody = currentArticleBody;
    }

}
