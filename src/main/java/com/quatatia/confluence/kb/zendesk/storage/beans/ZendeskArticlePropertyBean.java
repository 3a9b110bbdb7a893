/*
 * A Jackson-serialized record that links a page to a Zendesk article and section, on top of the
 * fields in ArticlePropertyBean. The Builder requires pageId and sectionId. The no-arg constructor
 * and the setters skip those checks so Jackson can fill the bean. Unknown JSON properties and
 * "currentPageId" are ignored.
 */
package com.quatatia.confluence.kb.zendesk.storage.beans;

import com.quatatia.confluence.kb.storage.beans.ArticlePropertyBean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Listing "currentPageId" drops that property both when reading and when writing JSON.
 */
@JsonIgnoreProperties(
        ignoreUnknown = true,
        value = "currentPageId"
)
public class ZendeskArticlePropertyBean extends ArticlePropertyBean {

    private String pageId;

    private String articleId;

    private String sectionId;

    public ZendeskArticlePropertyBean() {}

    /**
     * Copies the builder fields without checking them; only build() validates.
     */
    public ZendeskArticlePropertyBean(Builder builder) {
        this.pageId = builder.pageId;
        this.articleId = builder.articleId;
        this.sectionId = builder.sectionId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }


    public static class Builder{

        private String pageId;

        private String articleId;

        private String sectionId;

        public Builder pageId(String pageId){
            this.pageId = pageId;
            return this;
        }

        public Builder articleId(String articleId){
            this.articleId = articleId;
            return this;
        }

        public Builder sectionId(String sectionId){
            this.sectionId = sectionId;
            return this;
        }

        /**
         * articleId is not checked and may stay null; for example pageId "12" with sectionId ""
         * throws IllegalStateException.
         */
        public ZendeskArticlePropertyBean build(){
            ZendeskArticlePropertyBean zendeskArticlePropertyBean = new ZendeskArticlePropertyBean(this);

            if(zendeskArticlePropertyBean.pageId == null || zendeskArticlePropertyBean.pageId.isEmpty()){
                throw new IllegalStateException("'pageId' field cannot be null or empty.");
            }

            if(zendeskArticlePropertyBean.sectionId == null || zendeskArticlePropertyBean.sectionId.isEmpty()){
                throw new IllegalStateException("'sectionId' field cannot be null or empty.");
            }

            return zendeskArticlePropertyBean;
        }
    }
}
