/*
 * Records one attachment mapping: a Confluence attachment id, the matching Salesforce attachment
 * id and the last modification date. Jackson fills it through the no-argument constructor and
 * setters and ignores unknown properties. New mappings are made with Builder, whose build()
 * requires all three values. Identity rests on the Confluence id alone, so a HashSet of these
 * beans, as SalesforceAttachmentsPropertyBean keeps, holds at most one entry per Confluence
 * attachment.
 */
package com.quatatia.confluence.kb.salesforce.storage.beans;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceAttachmentBean {

	private String confluenceAttachmentId;
	private String salesforceAttachmentId;
	private Date lastModificationDate;

	public SalesforceAttachmentBean() {
	}

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }

	/**
	 * Copies the builder's fields with no checks; validation lives only in Builder.build().
	 */
	public SalesforceAttachmentBean(Builder builder) {
		confluenceAttachmentId = builder.confluenceAttachmentId;
		salesforceAttachmentId = builder.salesforceAttachmentId;
		lastModificationDate = builder.lastModificationDate;
	}

	/**
	 * @return the confluenceAttachmentId
	 */
	public String getConfluenceAttachmentId() {
		return confluenceAttachmentId;
	}

	/**
	 * @param confluenceAttachmentId the confluenceAttachmentId to set
	 */
	public void setConfluenceAttachmentId(String confluenceAttachmentId) {
		this.confluenceAttachmentId = confluenceAttachmentId;
	}

	/**
	 * @return the salesforceAttachmentId
	 */
	public String getSalesforceAttachmentId() {
		return salesforceAttachmentId;
	}

	/**
	 * @param salesforceAttachmentId the salesforceAttachmentId to set
	 */
	public void setSalesforceAttachmentId(String salesforceAttachmentId) {
		this.salesforceAttachmentId = salesforceAttachmentId;
	}

	/**
	 * @return the lastModificationDate
	 */
	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	/**
	 * @param lastModificationDate the lastModificationDate to set
	 */
	public void setLastModificationDate(Date lastModificationDate) {
		this.lastModificationDate = lastModificationDate;
	}

        @Override
	public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SalesforceAttachmentBean)) {
                return false;
            }
            SalesforceAttachmentBean that = (SalesforceAttachmentBean) o;
            return Objects.equals(this.confluenceAttachmentId, that.confluenceAttachmentId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(confluenceAttachmentId);
        }

	public static class Builder {
		private String confluenceAttachmentId;
		private String salesforceAttachmentId;
		private Date lastModificationDate;

		public Builder confluenceAttachmentId(String confluenceAttachmentId) {
			this.confluenceAttachmentId = confluenceAttachmentId;
			return this;
		}

		public Builder salesforceAttachmentId(String salesforceAttachmentId) {
			this.salesforceAttachmentId = salesforceAttachmentId;
			return this;
		}

		public Builder lastModificationDate(Date lastModificationDate) {
			this.lastModificationDate = lastModificationDate;
			return this;
		}

		/**
		 * Checks run in order and the first failure throws IllegalStateException. An empty
		 * Confluence id fails before the Salesforce id is looked at. The date is checked only for
		 * null.
		 */
		public SalesforceAttachmentBean build() {
			SalesforceAttachmentBean bean = new SalesforceAttachmentBean(this);
			if (bean.confluenceAttachmentId == null || bean.confluenceAttachmentId.isEmpty()) {
				throw new IllegalStateException("'confluenceAttachmentId' field cannot be null or empty.");
			}
			if (bean.salesforceAttachmentId == null || bean.salesforceAttachmentId.isEmpty()) {
				throw new IllegalStateException("'salesforceAttachmentId' field cannot be null or empty.");
			}
			if (bean.lastModificationDate == null) {
				throw new IllegalStateException("'lastModificationDate' field cannot be null.");
			}

			return bean;
		}
	}
}
