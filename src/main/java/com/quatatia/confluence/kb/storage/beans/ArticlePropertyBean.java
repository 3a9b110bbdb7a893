package com.quatatia.confluence.kb.storage.beans;

/**
 * Bean class which holds the id of the current page of an article.
 */
public class ArticlePropertyBean {

    /**
     * Kept as text; stays null until set directly or by Jackson.
     */
    protected String currentPageId;
    
    /**
    * Empty constructor. Needed by Jackson to instantiate objects.
    *  
    */
    public ArticlePropertyBean() { }
    
    public String getCurrentPageId() {
        return currentPageId;
    }
    
    public void setCurrentPageId(String currentPageId) {
        this.currentPageId = currentPageId;
    }
}
