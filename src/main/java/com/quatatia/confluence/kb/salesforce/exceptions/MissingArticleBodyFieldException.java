/*
 * Checked exception raised when an article type has no Text Area (Rich) field to use as its body.
 * It keeps the type's name so a caller can read it back through the getter or replace it through
 * the setter.
 */
package com.quatatia.confluence.kb.salesforce.exceptions;

public class MissingArticleBodyFieldException extends Exception{
    
    private String currentArticleType;
    
    /**
     * Builds the setup instructions around the type name. For example, "FAQ" yields "None Text
     * Area (Rich) field was defined for 'FAQ'. …".
     */
    public MissingArticleBodyFieldException(String currentArticleType){
        super("None Text Area (Rich) field was defined for '"+currentArticleType+"'. Please go to Knowledge Object Setup in Salesforce and define at least one Text Area (Rich) field.");
        this.currentArticleType = currentArticleType;
    }
    
    public MissingArticleBodyFieldException(String message, String currentArticleType){
        super(message);
        this.currentArticleType = currentArticleType;
    }

    /**
     * The cause-based constructors leave currentArticleType null unless the setter is called
     * afterwards.
     */
    public MissingArticleBodyFieldException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissingArticleBodyFieldException(Throwable cause) {
        super(cause);
    }

    public String getCurrentArticleType() {
        return currentArticleType;
    }

    public void setCurrentArticleType(String currentArticleType) {
        this.currentArticleType = currentArticleType;
    }

}
