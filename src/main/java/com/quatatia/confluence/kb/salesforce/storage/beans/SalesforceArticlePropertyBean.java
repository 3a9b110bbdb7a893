/*
 * Holds the link between a Confluence page and a Salesforce article: page id, master version id,
 * knowledge article id, URL name and two SalesforceMetadata blocks, alongside whatever
 * ArticlePropertyBean carries. Jackson fills it through the no-argument constructor and the
 * setters. A currentPageId property and any unknown property are skipped on read instead of
 * failing it. Code creating new values uses the nested Builder, whose build() rejects a missing or
 * empty pageId. The Builder path sets only the six fields declared here and copies nothing into
 * the superclass.
 */
package com.quatatia.confluence.kb.salesforce.storage.beans;

import com.quatatia.confluence.kb.storage.beans.ArticlePropertyBean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(value = "currentPageId", ignoreUnknown = true)
public class SalesforceArticlePropertyBean extends ArticlePropertyBean {


    private String pageId;
    private String masterVersionId;
    private String knowledgeArticleId;
    private String urlName;
    private SalesforceMetadata freeModeMetadata;
    private SalesforceMetadata descendantsMetadata;

    public SalesforceArticlePropertyBean() {}

    /**
     * Copies the builder's six fields as they are, with no checks. The pageId rule is enforced
     * only when the bean comes through Builder.build(), not when this constructor is called
     * directly.
     */
    public SalesforceArticlePropertyBean(Builder builder) {
        pageId = builder.pageId;
        masterVersionId = builder.masterVersionId;
        knowledgeArticleId = builder.knowledgeArticleId;
        urlName = builder.urlName;
        freeModeMetadata = builder.freeModeMetadata;
        descendantsMetadata = builder.descendantsMetadata;
    }

    /**
     * @return the masterVersionId
     */
    public String getMasterVersionId() {
        return masterVersionId;
    }

    /**
     * @param masterVersionId the masterVersionId to set
     */
    public void setMasterVersionId(String masterVersionId) {
        this.masterVersionId = masterVersionId;
    }

    /**
     * @return the knowledgeArticleId
     */
    public String getKnowledgeArticleId() {
        return knowledgeArticleId;
    }

    /**
     * @param knowledgeArticleId the knowledgeArticleId to set
     */
    public void setKnowledgeArticleId(String knowledgeArticleId) {
        this.knowledgeArticleId = knowledgeArticleId;
    }

    /**
     * @return the urlName
     */
    public String getUrlName() {
        return urlName;
    }

    /**
     * @param urlName the urlName to set
     */
    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public SalesforceMetadata getFreeModeMetadata() {
        return freeModeMetadata;
    }

    public void setFreeModeMetadata(SalesforceMetadata salesforceMetadata) {
        this.freeModeMetadata = salesforceMetadata;
    }

    public SalesforceMetadata getDescendantsMetadata() {
        return descendantsMetadata;
    }

    public void setDescendantsMetadata(SalesforceMetadata descendantsMetadata) {
        this.descendantsMetadata = descendantsMetadata;
    }

    @Override
    public String toString() {
        // Renders the fields by reflection, so fields added later show up in the output without
        // changes here.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Values may be set in any order and a later call overwrites an earlier one. Each method
     * returns the same Builder so calls can chain, and nothing is checked until build().
     */
    public static class Builder {
        private String pageId;
        private String masterVersionId;
        private String knowledgeArticleId;
        private String urlName;
        private SalesforceMetadata freeModeMetadata;
        private SalesforceMetadata descendantsMetadata;

        public Builder freeModeMetadata(SalesforceMetadata salesforceMetadata) {
            this.freeModeMetadata = salesforceMetadata;
            return this;
        }

        public Builder descendantsMetadata(SalesforceMetadata salesforceMetadata) {
            this.descendantsMetadata = salesforceMetadata;
            return this;
        }

        public Builder pageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder masterVersionId(String masterVersionId) {
            this.masterVersionId = masterVersionId;
            return this;
        }

        public Builder knowledgeArticleId(String knowledgeArticleId) {
            this.knowledgeArticleId = knowledgeArticleId;
            return this;
        }

        public Builder urlName(String urlName) {
            this.urlName = urlName;
            return this;
        }

        /**
         * Constructs the bean first and validates it after, so an invalid bean is thrown away
         * rather than returned. For example, pageId("") or no pageId call ends in
         * IllegalStateException. The other five fields may stay null.
         */
        public SalesforceArticlePropertyBean build() {
            SalesforceArticlePropertyBean bean = new SalesforceArticlePropertyBean(this);
            if (bean.pageId == null || bean.pageId.isEmpty()) {
                throw new IllegalStateException("'pageId' field cannot be null or empty.");
            }

            return bean;
    }
}
}
