/*
 * Marks a page as a section page, a category page, or neither. The two flags come from whether the
 * matching id is non-empty. Both setters and both Builder methods recompute the flag on every id
 * change, and the flags have no setters of their own. The Builder also requires pageId and refuses
 * a page that is both section and category.
 */
package com.quatatia.confluence.kb.zendesk.storage.beans;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ZendeskDescendantPropertyBean {

    private String pageId;

    private String sectionId;

    private String categoryId;

    private boolean sectionPage;

    private boolean categoryPage;

    public ZendeskDescendantPropertyBean() {}

    /**
     * Copies the flags exactly as the builder computed them, with no new check.
     */
    public ZendeskDescendantPropertyBean(Builder builder) {
        this.pageId = builder.pageId;
        this.sectionId = builder.sectionId;
        this.categoryId = builder.categoryId;
        this.sectionPage = builder.sectionPage;
        this.categoryPage = builder.categoryPage;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
        // For example, setSectionId("7") sets sectionPage to true, while "" or null sets it to
        // false.
        this.sectionPage = sectionId != null && !sectionId.isEmpty();
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
        // Same rule as the section flag; nothing stops both flags becoming true through setters.
        this.categoryPage = categoryId != null && !categoryId.isEmpty();
    }

    public boolean isSectionPage() {
        return this.sectionPage;
    }

    public boolean isCategoryPage(){
        return this.categoryPage;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }


    public static class Builder{

        private String pageId;

        private String sectionId;

        private String categoryId;

        private boolean sectionPage;

        private boolean categoryPage;

        public Builder pageId(String pageId){
            this.pageId = pageId;
            return this;
        }

        public Builder sectionId(String sectionId){
            this.sectionId = sectionId;
            // Each call recomputes the flag, so a later sectionId(null) clears an earlier true.
            this.sectionPage = sectionId != null && !sectionId.isEmpty();
            return this;
        }

        public Builder categoryId(String categoryId){
            this.categoryId = categoryId;
            this.categoryPage = categoryId != null && !categoryId.isEmpty();
            return this;
        }

        public ZendeskDescendantPropertyBean build(){
            ZendeskDescendantPropertyBean zendeskArticlePropertyBean = new ZendeskDescendantPropertyBean(this);

            if(zendeskArticlePropertyBean.pageId == null || zendeskArticlePropertyBean.pageId.isEmpty()){
                throw new IllegalStateException("'pageId' field cannot be null or empty.");
            }

            // For example, sectionId("7").categoryId("3") throws here; setting neither id gives a
            // valid plain page.
            if(this.sectionPage && this.categoryPage){
                throw new IllegalStateException("Page can not represent a category and section at the same time");
            }else if(this.sectionPage){

                if(zendeskArticlePropertyBean.sectionId == null || zendeskArticlePropertyBean.sectionId.isEmpty()){
                    throw new IllegalStateException("'sectionId' field cannot be null or empty.");
                }

            }else if(this.categoryPage){

                if(zendeskArticlePropertyBean.categoryId == null || zendeskArticlePropertyBean.categoryId.isEmpty()){
                    throw new IllegalStateException("'categoryId' field cannot be null or empty.");
                }

            }

            return zendeskArticlePropertyBean;
        }
    }
}
