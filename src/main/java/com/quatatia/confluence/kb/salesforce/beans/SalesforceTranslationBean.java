/*
 * Holds the state of one language version of a Salesforce knowledge article: its version IDs and
 * URLs (current, draft and online), published and updated dates in both Date and preformatted
 * string form, who published it, draft and error flags, and a JSON object of extra fields. It is a
 * JAXB-mapped bean whose setters store values as given. None of the values is derived from
 * another, so the Date fields and their formatted string fields must each be set by the caller. A
 * bean is normally tied to one language, either through the one-argument constructor or through
 * setLanguage.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.atlassian.json.jsonorg.JSONObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforceTranslationBean {
	
	@XmlElement(nillable=true, required=false)
	private String language;

	@XmlElement(nillable=true, required=false)
	private String knowledgeArticleVersionId;

	@XmlElement(nillable=true, required=false)
	private String url;
	
	/**
	 * Stored apart from formattedPublishedDate; setting one does not update the other.
	 */
	@XmlElement(nillable=true, required=false)
	private Date publishedDate;
	
	@XmlElement(nillable=true, required=false)
	private Date updatedDate;
	
	/**
	 * Kept as a ready-made string next to publishedDate, so a caller can show a date without
	 * formatting it again.
	 */
	@XmlElement(nillable=true, required=false)
	private String formattedPublishedDate;
	
	@XmlElement(nillable=true, required=false)
	private String formattedUpdatedDate;
	
	@XmlElement(nillable=true, required=false)
	private String lastPublishedVersion;
	
	@XmlElement(nillable=true, required=false)
	private String publishedBy;
	
	@XmlElement(nillable=true, required=false)
	private String publishedByFullName;
	
	@XmlElement(nillable=true, required=false)
	private String publishedByAvatar;
	
	/**
	 * A Boolean object rather than a primitive, so it stays null until it is set, which lets
	 * "unknown" differ from false.
	 */
	@XmlElement(nillable=true, required=false)
	private Boolean draft;
	
	/**
	 * A primitive boolean, so it reads false until setError(true) is called.
	 */
	@XmlElement(nillable=true, required=false)
	private boolean error;

    /**
     * Kept next to knowledgeArticleVersionId and onlineKnowledgeArticleVersionId, so the draft and
     * online versions can be tracked apart from the current version.
     */
    @XmlElement(nillable=true, required=false)
    private String draftKnowledgeArticleVersionId;
    
    @XmlElement(nillable=true, required=false)
    private String onlineKnowledgeArticleVersionId;
    
    @XmlElement(nillable=true, required=false)
    private String knowledgeArticleVersionUrl;
    
    @XmlElement(nillable=true, required=false)
    private String draftKnowledgeArticleVersionUrl;
    
    @XmlElement(nillable=true, required=false)
    private String onlineKnowledgeArticleVersionUrl;
    
    @XmlElement(nillable=true, required=false)
    private String contentmd5;

    private JSONObject salesforceFields;

	/**
	 * Meant to be read together with the error flag; setting one does not change the other.
	 */
	private String errorMessage;

	/**
	 * JAXB needs a no-argument constructor to create the bean when it unmarshals; every field
	 * starts as null or false.
	 */
	public SalesforceTranslationBean() {
		
	}
	
	/**
	 * Sets only the language, leaving every other field null or false, so a caller can create an
	 * empty translation entry for a given language.
	 */
	public SalesforceTranslationBean(String language) {
		this.language = language;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getKnowledgeArticleVersionId()
	{
		return knowledgeArticleVersionId;
	}

	public void setKnowledgeArticleVersionId(String knowledgeArticleVersionId)
	{
		this.knowledgeArticleVersionId = knowledgeArticleVersionId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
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

	public void setLastPublishedVersion(String lastPublishedVersion)
	{
		this.lastPublishedVersion = lastPublishedVersion;
	}

	public String getPublishedBy()
	{
		return publishedBy;
	}

	public void setPublishedBy(String publishedBy)
	{
		this.publishedBy = publishedBy;
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns the Boolean object, so this is null when setDraft was never called; unboxing it into
	 * a boolean without a check would then throw a NullPointerException.
	 */
	public Boolean isDraft()
	{
		return draft;
	}

	public void setDraft(Boolean draft)
	{
		this.draft = draft;
	}

	public String getPublishedByFullName()
	{
		return publishedByFullName;
	}

	public void setPublishedByFullName(String publishedByFullName)
	{
		this.publishedByFullName = publishedByFullName;
	}

	public String getPublishedByAvatar()
	{
		return publishedByAvatar;
	}

	public void setPublishedByAvatar(String publishedByAvatar)
	{
		this.publishedByAvatar = publishedByAvatar;
	}

	public String getDraftKnowledgeArticleVersionId()
	{
		return draftKnowledgeArticleVersionId;
	}

	public void setDraftKnowledgeArticleVersionId(String draftKnowledgeArticleVersionId)
	{
		this.draftKnowledgeArticleVersionId = draftKnowledgeArticleVersionId;
	}

	public String getOnlineKnowledgeArticleVersionId()
	{
		return onlineKnowledgeArticleVersionId;
	}

	public void setOnlineKnowledgeArticleVersionId(String onlineKnowledgeArticleVersionId)
	{
		this.onlineKnowledgeArticleVersionId = onlineKnowledgeArticleVersionId;
	}

	public String getKnowledgeArticleVersionUrl()
	{
		return knowledgeArticleVersionUrl;
	}

	public void setKnowledgeArticleVersionUrl(String knowledgeArticleVersionUrl)
	{
		this.knowledgeArticleVersionUrl = knowledgeArticleVersionUrl;
	}

	public String getDraftKnowledgeArticleVersionUrl()
	{
		return draftKnowledgeArticleVersionUrl;
	}

	public void setDraftKnowledgeArticleVersionUrl(String draftKnowledgeArticleVersionUrl)
	{
		this.draftKnowledgeArticleVersionUrl = draftKnowledgeArticleVersionUrl;
	}

	public String getOnlineKnowledgeArticleVersionUrl()
	{
		return onlineKnowledgeArticleVersionUrl;
	}

	public void setOnlineKnowledgeArticleVersionUrl(String onlineKnowledgeArticleVersionUrl)
	{
		this.onlineKnowledgeArticleVersionUrl = onlineKnowledgeArticleVersionUrl;
	}

	public String getFormattedPublishedDate()
	{
		return formattedPublishedDate;
	}

	public void setFormattedPublishedDate(String formattedPublishedDate)
	{
		this.formattedPublishedDate = formattedPublishedDate;
	}

	public String getFormattedUpdatedDate()
	{
		return formattedUpdatedDate;
	}

	public void setFormattedUpdatedDate(String formattedUpdatedDate)
	{
		this.formattedUpdatedDate = formattedUpdatedDate;
	}

	public String getContentmd5()
	{
		return contentmd5;
	}

	public void setContentmd5(String contentmd5)
	{
		this.contentmd5 = contentmd5;
	}

	public JSONObject getSalesforceFields() {
		return salesforceFields;
	}

	public void setSalesforceFields(JSONObject salesforceFields) {
		this.salesforceFields = salesforceFields;
	}
	
	
}
