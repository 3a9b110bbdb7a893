/*
 * Records one publication of a page to Salesforce: language, published and updated dates, last
 * published version, publisher, knowledge article version id, a transaction UUID, a content MD5
 * string and an embedded SalesforceKavFields snapshot. Jackson reads and writes it through the
 * no-argument constructor and setters and ignores unknown properties. New records are made with
 * Builder, whose build() enforces seven required fields. Equality covers those same seven fields
 * but not contentMd5 or sfdcFields. Two publications that differ only in content hash or audit
 * fields therefore compare equal.
 */
package com.quatatia.confluence.kb.salesforce.storage.beans;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforcePublicationBean
{

    private String language;
    private Date publishedDate;
    private Date updatedDate;
    private String lastPublishedVersion;
    private String publishedBy;
    private String knowledgeArticleVersionId;
    private UUID transactionId;
    /**
     * Held as a plain string; nothing in this class computes or checks it.
     */
    private String contentMd5;
    /**
     * Optional: build() accepts a null here, and neither equals nor hashCode reads it.
     */
    private SalesforceKavFields sfdcFields;

    public SalesforcePublicationBean()
    {
    }

    /**
     * Copies all nine builder fields as given, with no checks. Validation happens only in
     * Builder.build().
     */
    public SalesforcePublicationBean(Builder builder)
    {
        this.lastPublishedVersion = builder.lastPublishedVersion;
        this.language = builder.language;
        this.publishedBy = builder.publishedBy;
        this.publishedDate = builder.publishedDate;
        this.transactionId = builder.transactionId;
        this.updatedDate = builder.updatedDate;
        this.knowledgeArticleVersionId = builder.knowledgeArticleVersionId;
        this.contentMd5 = builder.contentMd5;
        this.sfdcFields = builder.sfdcFields;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public Date getPublishedDate()
    {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate)
    {
        this.publishedDate = publishedDate;
    }

    public Date getUpdatedDate()
    {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate)
    {
        this.updatedDate = updatedDate;
    }

    public String getLastPublishedVersion()
    {
        return lastPublishedVersion;
    }

    public void setLastPublishedVersion(String versionID)
    {
        this.lastPublishedVersion = versionID;
    }

    public String getPublishedBy()
    {
        return publishedBy;
    }

    public void setPublishedBy(String publishedBy)
    {
        this.publishedBy = publishedBy;
    }

    public String getKnowledgeArticleVersionId()
    {
        return knowledgeArticleVersionId;
    }

    public void setKnowledgeArticleVersionId(String knowledgeArticleVersionId)
    {
        this.knowledgeArticleVersionId = knowledgeArticleVersionId;
    }

    public UUID getTransactionId()
    {
        return transactionId;
    }

    public void setTransactionId(UUID transactionId)
    {
        this.transactionId = transactionId;
    }

    public String getContentMd5()
    {
        return contentMd5;
    }

    public void setContentMd5(String contentMd5)
    {
        this.contentMd5 = contentMd5;
    }

    public SalesforceKavFields getSfdcFields()
    {
        return sfdcFields;
    }

    public void setSfdcFields(SalesforceKavFields sfdcFields)
    {
        this.sfdcFields = sfdcFields;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof SalesforcePublicationBean))
        {
            return false;
        }
        SalesforcePublicationBean that = (SalesforcePublicationBean) o;
        return Objects.equals(this.lastPublishedVersion, that.lastPublishedVersion)
                && Objects.equals(this.language, that.language)
                && Objects.equals(this.publishedBy, that.publishedBy)
                && Objects.equals(this.publishedDate, that.publishedDate)
                && Objects.equals(this.transactionId, that.transactionId)
                && Objects.equals(this.updatedDate, that.updatedDate)
                && Objects.equals(this.knowledgeArticleVersionId, that.knowledgeArticleVersionId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(lastPublishedVersion, language, publishedBy, publishedDate, transactionId, updatedDate);
    }

    /**
     * Setters may be called in any order, and a later call overwrites an earlier one. All checks
     * wait until build().
     */
    public static class Builder
    {

        private String language;
        private Date publishedDate;
        private Date updatedDate;
        private String lastPublishedVersion;
        private String publishedBy;
        private String knowledgeArticleVersionId;
        private UUID transactionId;
        private String contentMd5;
        private SalesforceKavFields sfdcFields;

        public Builder contentMd5(String contentMd5)
        {
            this.contentMd5 = contentMd5;
            return this;
        }

        public Builder language(String language)
        {
            this.language = language;
            return this;
        }

        public Builder publishedDate(Date publishedDate)
        {
            this.publishedDate = publishedDate;
            return this;
        }

        public Builder updatedDate(Date updatedDate)
        {
            this.updatedDate = updatedDate;
            return this;
        }

        public Builder lastPublishedVersion(String lastPublishedVersion)
        {
            this.lastPublishedVersion = lastPublishedVersion;
            return this;
        }

        public Builder publishedBy(String publishedBy)
        {
            this.publishedBy = publishedBy;
            return this;
        }

        public Builder knowledgeArticleVersionId(String knowledgeArticleVersionId)
        {
            this.knowledgeArticleVersionId = knowledgeArticleVersionId;
            return this;
        }

        public Builder transactionId(UUID transactionId)
        {
            this.transactionId = transactionId;
            return this;
        }

        public Builder sfdcFields(SalesforceKavFields sfdcFields)
        {
            this.sfdcFields = sfdcFields;
            return this;
        }

        /**
         * Validates after construction and throws IllegalStateException on the first failure.
         * lastPublishedVersion, language and publishedBy must be non-null and non-empty. Both
         * dates and transactionId must be non-null. contentMd5 and sfdcFields are never checked.
         */
        public SalesforcePublicationBean build()
        {
            SalesforcePublicationBean bean = new SalesforcePublicationBean(this);
            if (bean.lastPublishedVersion == null || bean.lastPublishedVersion.isEmpty())
            {
                throw new IllegalStateException("'lastPublishedVersion' field cannot be null or empty.");
            }
            if (bean.language == null || bean.language.isEmpty())
            {
                throw new IllegalStateException("'language' field cannot be null or empty.");
            }
            if (bean.publishedDate == null)
            {
                throw new IllegalStateException("'publishedDate' field cannot be null.");
            }
            if (bean.updatedDate == null)
            {
                throw new IllegalStateException("'updatedDate' field cannot be null.");
            }
            if (bean.publishedBy == null || bean.publishedBy.isEmpty())
            {
                throw new IllegalStateException("'publishedBy' field cannot be null or empty.");
            }
            // Only a null check here, unlike the other text fields, so an empty version id passes.
            if (bean.knowledgeArticleVersionId == null)
            {
                throw new IllegalStateException("'knowledgeArticleVersionId' field cannot be null");
            }
            if (bean.transactionId == null)
            {
                throw new IllegalStateException("'transactionId' field cannot be null.");
            }

            return bean;
        }
    }
}
