/*
 * Wraps the attachment mappings stored for one item as a single Jackson-serializable collection.
 * Builder gathers the attachments into a HashSet, so duplicates by Confluence attachment id
 * collapse, and build() refuses an empty result.
 */
package com.quatatia.confluence.kb.salesforce.storage.beans;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceAttachmentsPropertyBean {

	private Collection<SalesforceAttachmentBean> attachments;

	public SalesforceAttachmentsPropertyBean() {
	}

	/**
	 * Stores the builder's set itself, not a copy, so later addAttachment calls on the same
	 * Builder also change this bean.
	 */
	public SalesforceAttachmentsPropertyBean(Builder builder) {
		this.attachments = builder.attachments;
	}

	/**
	 * @return the attachments
	 */
	public Collection<SalesforceAttachmentBean> getAttachments() {
		return attachments;
	}

	/**
	 * @param attachments the attachments to set
	 */
	public void setAttachments(Collection<SalesforceAttachmentBean> attachments) {
		this.attachments = attachments;
	}
        
        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }

	public static class Builder {
		private Collection<SalesforceAttachmentBean> attachments;

		/**
		 * Creates the set on first use. SalesforceAttachmentBean equality uses only
		 * confluenceAttachmentId, so adding ids A, A, B leaves two entries. The first A stays,
		 * since HashSet.add does not replace an existing element.
		 */
		public Builder addAttachment(SalesforceAttachmentBean attachment) {
			if (attachments == null) {
				attachments = new HashSet<SalesforceAttachmentBean>();
			}
			attachments.add(attachment);
			return this;
		}

		public SalesforceAttachmentsPropertyBean build() {
			SalesforceAttachmentsPropertyBean bean = new SalesforceAttachmentsPropertyBean(this);
			if (bean.attachments == null || bean.attachments.isEmpty()) {
				throw new IllegalStateException("'attachments' collection cannot be null or empty.");
			}

			return bean;
		}
	}

}
