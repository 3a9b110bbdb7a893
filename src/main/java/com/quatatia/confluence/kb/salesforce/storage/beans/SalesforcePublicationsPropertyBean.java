/*
 * A serialisable record of an article's publications, plus a fluent builder that checks the
 * required values before it hands out an instance. Jackson can fill it through the no-argument
 * constructor and setters, and unknown JSON properties are skipped. Code that creates instances
 * sets values on Builder, calls addPublication once or more, then calls build, which copies every
 * builder field into the bean and throws if a required one is missing. The bean's getters and
 * setters do no checks of their own, so only build enforces these rules.
 */
package com.quatatia.confluence.kb.salesforce.storage.beans;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored rather than failing deserialisation, so stored JSON with
 * extra keys still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforcePublicationsPropertyBean {
	private Collection<SalesforcePublicationBean> publications;
	private String language;
	private Date publishedDate;
	private Date updatedDate;
	/**
	 * Stays 0 when never set, because neither build nor the setter requires a value.
	 */
	private int lastPublishedVersion;
	private String publishedBy;
	private String knowledgeArticleVersionId;
	private String knowledgeArticleId;
	private UUID transactionId;
	private String contentMd5;
	private SalesforceKavFields sfdcFields;

	/**
	 * No-argument constructor for deserialisation; it leaves every field null or 0 and runs none
	 * of the build checks.
	 */
	public SalesforcePublicationsPropertyBean(){
	}
	
	/**
	 * Assigns references rather than copies, so the built bean and the builder share one
	 * publications collection: a publication added to the builder after build also appears in the
	 * bean. Validation is not done here but in Builder.build, so calling this constructor directly
	 * skips it.
	 */
	public SalesforcePublicationsPropertyBean(Builder builder) {
		this.publications = builder.publications;
		this.lastPublishedVersion = builder.lastPublishedVersion;
		this.language = builder.language;
		this.publishedBy = builder.publishedBy;
		this.publishedDate = builder.publishedDate;
		this.transactionId = builder.transactionId;
		this.updatedDate = builder.updatedDate;
		this.knowledgeArticleVersionId = builder.knowledgeArticleVersionId;
		this.knowledgeArticleId = builder.knowledgeArticleId;
		this.contentMd5 = builder.contentMd5;
		this.sfdcFields = builder.sfdcFields;
	}	
	
    public Collection<SalesforcePublicationBean> getPublications() {
		return publications;
	}

	public void setPublications(Collection<SalesforcePublicationBean> publications) {
		this.publications = publications;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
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

	public int getLastPublishedVersion() {
		return lastPublishedVersion;
	}

	public void setLastPublishedVersion(int lastPublishedVersion) {
		this.lastPublishedVersion = lastPublishedVersion;
	}

	public String getPublishedBy() {
		return publishedBy;
	}

	public void setPublishedBy(String publishedBy) {
		this.publishedBy = publishedBy;
	}

	public String getKnowledgeArticleVersionId() {
		return knowledgeArticleVersionId;
	}

	public void setKnowledgeArticleVersionId(String knowledgeArticleVersionId) {
		this.knowledgeArticleVersionId = knowledgeArticleVersionId;
	}

	public String getKnowledgeArticleId() {
		return knowledgeArticleId;
	}

	public void setKnowledgeArticleId(String knowledgeArticleId) {
		this.knowledgeArticleId = knowledgeArticleId;
	}

	public UUID getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(UUID transactionId) {
		this.transactionId = transactionId;
	}



	public String getContentMd5() {
		return contentMd5;
	}

	public void setContentMd5(String contentMd5) {
		this.contentMd5 = contentMd5;
	}

	public SalesforceKavFields getSfdcFields() {
		return sfdcFields;
	}

	public void setSfdcFields(SalesforceKavFields sfdcFields) {
		this.sfdcFields = sfdcFields;
	}

	/**
	 * Lists every field by reflection, so fields added later appear in the output without changes
	 * here.
	 */
	@Override
	 public String toString() {
	   return ToStringBuilder.reflectionToString(this);
	}
	
	/**
	 * Setters return this so calls chain, for example new
	 * Builder().language(lang).addPublication(p).build().
	 */
	public static class Builder{
	    private Collection<SalesforcePublicationBean> publications;
		private String language;
		private Date publishedDate;
		private Date updatedDate;
		private int lastPublishedVersion;
		private String publishedBy;
		private String knowledgeArticleVersionId;
		private String knowledgeArticleId;
		private UUID transactionId;
		private String contentMd5;
		private SalesforceKavFields sfdcFields;

		public Builder(){
		}
		
		public Builder contentMd5(String contentMd5){
			this.contentMd5 = contentMd5;
			return this;
		}
		
		public Builder language(String language){
			this.language = language;
			return this;
		}
		
		public Builder publishedDate(Date publishedDate){
			this.publishedDate = publishedDate;
			return this;
		}
		
		public Builder updatedDate(Date updatedDate){
			this.updatedDate = updatedDate;
			return this;
		}
		
		public Builder lastPublishedVersion(int lastPublishedVersion){
			this.lastPublishedVersion = lastPublishedVersion;
			return this;
		}
		
		public Builder publishedBy(String publishedBy){
			this.publishedBy = publishedBy;
			return this;
		}
		
		public Builder knowledgeArticleVersionId(String knowledgeArticleVersionId){
			this.knowledgeArticleVersionId = knowledgeArticleVersionId;
			return this;
		}
		
		public Builder knowledgeArticleId(String knowledgeArticleId){
			this.knowledgeArticleId = knowledgeArticleId;
			return this;
		}
		
		public Builder transactionId(UUID transactionId){
			this.transactionId = transactionId;
			return this;
		}
		
		public Builder sfdcFields(SalesforceKavFields sfdcFields){
			this.sfdcFields = sfdcFields;
			return this;
		}
		
		/**
		 * Creates a HashSet on first use, so until a publication is added the collection is null
		 * and build rejects it. A publication equal to one already added is not stored twice,
		 * which depends on SalesforcePublicationBean's equals and hashCode.
		 */
		public Builder addPublication(SalesforcePublicationBean publication){
			if (publications == null){
				publications = new HashSet<SalesforcePublicationBean>();
			}
			publications.add(publication);
			return this;			
		}
		
		/**
		 * Checks run in a fixed order and the first one that fails throws IllegalStateException,
		 * so a builder missing both language and publishedBy reports only language.
		 * knowledgeArticleId, contentMd5, sfdcFields and lastPublishedVersion are optional.
		 */
		public SalesforcePublicationsPropertyBean build(){
			SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = new SalesforcePublicationsPropertyBean(this);
			
			if ((salesforcePublicationsPropertyBean.publications == null) || (salesforcePublicationsPropertyBean.publications.isEmpty()) ){
				throw new IllegalStateException("'publications' collection cannot be null or empty.");
			}
			if ((salesforcePublicationsPropertyBean.language == null) || (salesforcePublicationsPropertyBean.language.isEmpty())){
				throw  new IllegalStateException("'language' field cannot be null or empty.");
			}
			if (salesforcePublicationsPropertyBean.publishedDate == null){
				throw new IllegalStateException("'publishedDate' field cannot be null.");
			}
			if (salesforcePublicationsPropertyBean.updatedDate == null){
				throw new IllegalStateException("'updatedDate' field cannot be null.");
			}
			if ((salesforcePublicationsPropertyBean.publishedBy == null) || (salesforcePublicationsPropertyBean.publishedBy.isEmpty())){
				throw new IllegalStateException("'publishedBy' field cannot be null or empty.");
			}
			// Only null is rejected here, so an empty version id passes, unlike language and
			// publishedBy.
			if (salesforcePublicationsPropertyBean.knowledgeArticleVersionId == null){
				throw new IllegalStateException("'knowledgeArticleVersionId' field cannot be null");
			}
			if (salesforcePublicationsPropertyBean.transactionId == null){
				throw new IllegalStateException("'transactionId' field cannot be null.");
			}
			
			
			return salesforcePublicationsPropertyBean;
		}
		
	}
}
