/*
 * JAXB-serialisable record for one locale version of an article. It holds the locale, the
 * translation id and URL, the publish and update dates, the last published version, who published
 * it, a draft flag and an error state. JAXB uses the public no-arg constructor.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZendeskTranslationBean {
	
	@XmlElement
    private String locale;
	/**
	 * A primitive long, so an absent value reads as 0 and is never null despite nillable.
	 */
	@XmlElement(nillable = true, required = false)
	private long translationId;
	@XmlElement(nillable = true, required = false)
    private String url;
    @XmlElement(nillable = true, required = false)
    private Date publishedDate;
    @XmlElement(nillable = true, required = false)
    private Date updatedDate;
    @XmlElement(nillable = true, required = false)
    private String lastPublishedVersion;
    @XmlElement(nillable = true, required = false)
    private String publishedBy;
    @XmlElement(nillable = true, required = false)
	private String publishedByFullName;
    @XmlElement(nillable = true, required = false)
	private String publishedByAvatar;
    /**
     * The Boolean wrapper allows three states: true, false, and null when unknown. isDraft
     * therefore returns a Boolean that callers must not unbox without a null check.
     */
    @XmlElement(nillable = true, required = false)
    private Boolean draft;
    /**
     * A primitive, so a new bean reports no error until setError(true).
     */
    @XmlElement(nillable = true, required = false)
    private boolean error;
    @XmlElement(nillable = true, required = false)
    private String errorMessage;
    
    public ZendeskTranslationBean() {}
    
    /**
     * translationId is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public ZendeskTranslationBean(Long translationId, String locale) {
    	this.translationId = translationId;
    	this.locale = locale;
    }
	
    public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public long getTranslationId() {
		return translationId;

	}
	public void setTranslationId(long translationId) {
		this.translationId = translationId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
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
	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Boolean isDraft() {
		return draft;
	}

	public void setDraft(Boolean draft) {
		this.draft = draft;
	}

	public String getPublishedByFullName() {
		return publishedByFullName;
	}

	public void setPublishedByFullName(String publishedByFullName) {
		this.publishedByFullName = publishedByFullName;
	}

	public String getPublishedByAvatar() {
		return publishedByAvatar;
	}

	public void setPublishedByAvatar(String publishedByAvatar) {
		this.publishedByAvatar = publishedByAvatar;
	}
    
}
