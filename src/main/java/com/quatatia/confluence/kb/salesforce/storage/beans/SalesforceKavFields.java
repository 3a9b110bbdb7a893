/*
 * Holds audit fields of a Salesforce knowledge article version: article number, creation and
 * modification dates with their user ids, and the owner id. Values come either from the setters or
 * from Builder. Builder takes them one at a time or all at once from a JSONObject through
 * fromJson, where the two date strings are turned into Date by ZStringUtils.parseDate. Unlike the
 * other builders here, build() checks nothing, so any field may be null.
 */
package com.quatatia.confluence.kb.salesforce.storage.beans;

import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.utils.ZStringUtils;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SalesforceKavFields
{

    private String articleNumber;
    private Date createdDate;
    private String createdById;
    private Date lastModifiedDate;
    private String lastModifiedById;
    private String ownerId;

    public SalesforceKavFields()
    {
    }

    /**
     * Copies all six builder fields without checks.
     */
    public SalesforceKavFields(final Builder builder)
    {
        this.articleNumber = builder.articleNumber;
        this.createdDate = builder.createdDate;
        this.createdById = builder.createdById;
        this.lastModifiedDate = builder.lastModifiedDate;
        this.lastModifiedById = builder.lastModifiedById;
        this.ownerId = builder.ownerId;
    }

    public String getArticleNumber()
    {
        return articleNumber;
    }

    public void setArticleNumber(String articleNumber)
    {
        this.articleNumber = articleNumber;
    }

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate)
    {
        this.createdDate = createdDate;
    }

    public String getCreatedById()
    {
        return createdById;
    }

    public void setCreatedById(String createdById)
    {
        this.createdById = createdById;
    }

    public Date getLastModifiedDate()
    {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate)
    {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getLastModifiedById()
    {
        return lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById)
    {
        this.lastModifiedById =lastModifiedById;
    }

    public String getOwnerId()
    {
        return ownerId;
    }

    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    public static class Builder
    {

        /**
         * These are the JSON property names that fromJson reads. Changing one changes which
         * property of the incoming object fills the matching field.
         */
        private static final String ARTICLE_NUMBER = "ArticleNumber";
        private static final String CREATED_DATE = "CreatedDate";
        private static final String CREATED_BY_ID = "CreatedById";
        private static final String LAST_MODIFIED_DATE = "LastModifiedDate";
        private static final String LAST_MODIFIED_BY_ID = "LastModifiedById";
        private static final String OWNER_ID = "OwnerId";

        private String articleNumber;
        private Date createdDate;
        private String createdById;
        private Date lastModifiedDate;
        private String lastModifiedById;
        private String ownerId;

        public Builder articleNumber(String articleNumber)
        {
            this.articleNumber = articleNumber;
            return this;
        }

        public Builder createdDate(Date createdDate)
        {
            this.createdDate = createdDate;
            return this;
        }

        public Builder createdById(String createdById)
        {
            this.createdById = createdById;
            return this;
        }

        public Builder lastModifiedDate(Date lastModifiedDate)
        {
            this.lastModifiedDate = lastModifiedDate;
            return this;
        }

        public Builder lastModifiedById(String lastPublishedVersion)
        {
            this.lastModifiedById = lastPublishedVersion;
            return this;
        }

        public Builder ownerId(String ownerId)
        {
            this.ownerId = ownerId;
            return this;
        }

        /**
         * A null object leaves the builder untouched, so values set earlier survive and build()
         * still works. Otherwise all six keys are read in one chain, and each result overwrites
         * any value set before. For example, the CreatedDate string goes through
         * ZStringUtils.parseDate and whatever that returns is stored as createdDate.
         */
        public Builder fromJson(JSONObject json)
        {
            if(json == null)
            {
                return this;
            }
            return this.articleNumber(json.getString(ARTICLE_NUMBER))
                    .createdDate(ZStringUtils.parseDate(json.getString(CREATED_DATE)))
                    .createdById(json.getString(CREATED_BY_ID))
                    .lastModifiedDate(ZStringUtils.parseDate(json.getString(LAST_MODIFIED_DATE)))
                    .lastModifiedById(json.getString(LAST_MODIFIED_BY_ID))
                    .ownerId(json.getString(OWNER_ID));
        }

        /**
         * No validation. A builder with nothing set yields a bean whose six fields are all null.
         */
        public SalesforceKavFields build()
        {
            return new SalesforceKavFields(this);
        }
    }
}
