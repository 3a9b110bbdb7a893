/*
 * Holds the record of one publication of a page into one locale: the translation id, the publish
 * and update dates, the last published version string, who published it and a transaction UUID. A
 * bean is made either through the no-arg constructor and setters, which check nothing, or through
 * the nested Builder, whose build() rejects any missing field. equals and hashCode cover all seven
 * fields, so two records that match in every field collapse to one entry in the HashSet that
 * ZendeskPublicationsPropertyBean fills.
 */
package com.quatatia.confluence.kb.zendesk.storage.beans;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ZendeskPublicationBean {

	private String locale;
	private String translationId;
	private Date publishedDate;
	private Date updatedDate;
	/**
	 * Kept as an opaque string; nothing here parses or compares it as a number.
	 */
	private String lastPublishedVersion;
	private String publishedBy;
	private UUID transactionId;

	/**
	 * Leaves every field null; none of the Builder checks apply to beans made this way and filled
	 * by setters.
	 */
	public ZendeskPublicationBean() {
	}

	/**
	 * Copies the builder's fields as they are, with no validation; the checks run only in
	 * Builder.build(), after this constructor returns.
	 */
	public ZendeskPublicationBean(Builder builder) {
		this.lastPublishedVersion = builder.lastPublishedVersion;
		this.locale = builder.locale;
		this.publishedBy = builder.publishedBy;
		this.publishedDate = builder.publishedDate;
		this.transactionId = builder.transactionId;
		this.translationId = builder.translationId;
		this.updatedDate = builder.updatedDate;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTranslationId() {
		return translationId;
	}

	public void setTranslationId(String translationId) {
		this.translationId = translationId;
	}

	public Date getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public String getLastPublishedVersion() {
		return lastPublishedVersion;
	}

	public void setLastPublishedVersion(String lastPublishedVersion) {
		this.lastPublishedVersion = lastPublishedVersion;
	}

	public String getPublishedBy() {
		return publishedBy;
	}

	public void setPublishedBy(String publishedBy) {
		this.publishedBy = publishedBy;
	}

	public UUID getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(UUID transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public String toString() {
		// Prints every field by reflection, so a newly added field shows up here with no edit.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ZendeskPublicationBean))
			return false;
		ZendeskPublicationBean rhs = (ZendeskPublicationBean) obj;
		// Compares all seven fields, the same set that hashCode hashes, so equal beans always hash
		// alike. Objects.equals accepts null fields, as hashCode does.
		return (Objects.equals(this.lastPublishedVersion, rhs.lastPublishedVersion)) && (Objects.equals(this.locale, rhs.locale))
				&& (Objects.equals(this.publishedBy, rhs.publishedBy)) && (Objects.equals(this.publishedDate, rhs.publishedDate))
				&& (Objects.equals(this.transactionId, rhs.transactionId)) && (Objects.equals(this.translationId, rhs.translationId))
				&& (Objects.equals(this.updatedDate, rhs.updatedDate));
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields. Every setter changes the hash, so a bean already held
		// in a HashSet should not be changed, or the set will no longer find it.
		return Objects.hash(lastPublishedVersion, locale, publishedBy, publishedDate, transactionId, translationId,
				updatedDate);
	}

	public static class Builder {
		private String locale;
		private String translationId;
		private Date publishedDate;
		private Date updatedDate;
		private String lastPublishedVersion;
		private String publishedBy;
		private UUID transactionId;

		public Builder locale(String locale) {
			this.locale = locale;
			return this;
		}

		public Builder translationId(String translationId) {
			this.translationId = translationId;
			return this;
		}

		public Builder publishedDate(Date publishedDate) {
			this.publishedDate = publishedDate;
			return this;
		}

		public Builder updatedDate(Date updatedDate) {
			this.updatedDate = updatedDate;
			return this;
		}

		public Builder lastPublishedVersion(String lastPublishedVersion) {
			this.lastPublishedVersion = lastPublishedVersion;
			return this;
		}

		public Builder publishedBy(String publishedBy) {
			this.publishedBy = publishedBy;
			return this;
		}

		public Builder transactionId(UUID transactionId) {
			this.transactionId = transactionId;
			return this;
		}

		/**
		 * Validates the built bean in a fixed order and throws at the first failure. For example,
		 * a builder that sets only locale fails on lastPublishedVersion, not on locale.
		 * StringUtils.isEmpty is true only for null or "", so a string of spaces passes.
		 */
		public ZendeskPublicationBean build() {
			ZendeskPublicationBean publication = new ZendeskPublicationBean(this);
			if (StringUtils.isEmpty(publication.lastPublishedVersion)) {
				throw new IllegalStateException("'lastPublishedVersion' field cannot be null or empty.");
			}
			if (StringUtils.isEmpty(publication.locale)) {
				throw new IllegalStateException("'locale' field cannot be null or empty.");
			}
			if (StringUtils.isEmpty(publication.translationId)) {
				throw new IllegalStateException("'translationId' field cannot be null or empty.");
			}
			// The two dates are only checked for null; nothing enforces that updatedDate is on or
			// after publishedDate.
			if (publication.publishedDate == null) {
				throw new IllegalStateException("'publishedDate' field cannot be null.");
			}
			if (publication.updatedDate == null) {
				throw new IllegalStateException("'updatedDate' field cannot be null.");
			}
			if (StringUtils.isEmpty(publication.publishedBy)) {
				throw new IllegalStateException("'publishedBy' field cannot be null or empty.");
			}
			if (publication.transactionId == null) {
				throw new IllegalStateException("'transactionId' field cannot be null.");
			}
			return publication;
		}

	}

}
