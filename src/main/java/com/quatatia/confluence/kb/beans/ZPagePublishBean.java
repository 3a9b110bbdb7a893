/*
 * Transfer bean for one page's publish request and its outcome. JAXB annotations drive XML
 * binding, and Jackson deserializes it as the SalesforcePublishBean subtype. It holds the page id
 * as text, the version, attachments, a link map, error and warning flags with messages, and flags
 * for bulk runs. Callers fill it through setters and read results back through accessors, and
 * getPageId parses the stored text on every call.
 */
package com.quatatia.confluence.kb.beans;

import com.quatatia.confluence.kb.salesforce.beans.SalesforcePublishBean;
import com.quatatia.confluence.kb.task.ZExecutableParameters;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Because of the deserialization annotation, Jackson builds a SalesforcePublishBean whenever this
 * type is requested, so that class must be assignable to this one.
 */
@XmlRootElement
@JsonDeserialize(as = SalesforcePublishBean.class)
public class ZPagePublishBean extends ZExecutableParameters{
	
	/**
	 * Stored as text even though getPageId returns a long; parsing happens only when the getter is
	 * called.
	 */
	@XmlElement
	private String pageId;
	
	@XmlElement(nillable = true, required = false)
	private String errorMessage;
	
	/**
	 * A primitive, so a version that is never set reads as 0.
	 */
	@XmlElement(nillable = true, required = false)
	private int pageVersion;
	
	@XmlElement(nillable = true, required = false)
	private boolean error;
	
	@XmlElement(nillable = true, required = false)
	private Collection<ZPublishedAttachmentBean> attachments;
	
	@XmlElement(nillable = true, required = false)
	private boolean deleteMissingAttachments;
	
	@XmlElement(nillable = true, required = false)
	private boolean asBlank = false;
	
	@XmlElement(nillable = true, required = false)
	private boolean forcePublishState = false;
	
	@XmlElement(nillable = true, required = false)
	private boolean fromBulk = false;
	
	/**
	 * Boxed Boolean, unlike the other flags, so null ("not given") stays distinct from false.
	 */
	@XmlElement(nillable = true, required = false)
	private Boolean bulkNotAllowConfluenceLinks;
	
	@XmlElement(nillable = true, required = false)
	private Boolean bulkNotAllowUnsupportedMacros;
	
	/**
	 * Keyed by a long id; unlike attachments, its getter returns null when the map is unset.
	 */
	@XmlElement(nillable = true, required = false)
	private Map<Long, ZPageLink> pageLinks;
	
	@XmlElement(nillable = true, required = false)
	private String warningMessage;
	
	@XmlElement(nillable = true, required = false)
	private boolean warning;
	
	public ZPagePublishBean() {
	}

	/**
	 * Parses the stored text on each call, so "12345" gives 12345L, while null or "abc" throws
	 * NumberFormatException.
	 */
	public long getPageId() throws NumberFormatException {
		return Long.parseLong(this.pageId);
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	
	public boolean isDeleteMissingAttachments() {
		return deleteMissingAttachments;
	}

	public void setDeleteMissingAttachments(boolean deleteMissingAttachments) {
		this.deleteMissingAttachments = deleteMissingAttachments;
	}

	/**
	 * Creates an empty LinkedList on first access so callers can add without null checks. It
	 * returns the live field, so changes made through the result change the bean.
	 */
	public Collection<ZPublishedAttachmentBean> getAttachments() {
		if( this.attachments == null ){
			this.attachments = new LinkedList<ZPublishedAttachmentBean> ();
		}
		return attachments;
	}
	
	public void setAttachments(Collection<ZPublishedAttachmentBean> attachments) {
		this.attachments = attachments;
	}
	
	/**
	 * Uses the same lazy creation as the getter. A collection passed to setAttachments is appended
	 * to directly, so an unmodifiable one would throw on add.
	 */
	public void addAttachments(ZPublishedAttachmentBean attachment){
		if( attachments == null ){
			this.attachments = new LinkedList<ZPublishedAttachmentBean> ();
		}		
		this.attachments.add(attachment);
	}


	public int getPageVersion() {
		return pageVersion;
	}

	public void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}

	public boolean isAsBlank() {
		return asBlank;
	}

	/**
	 * The parameter name differs from the field, but the value sets asBlank.
	 */
	public void setAsBlank(boolean isPageBlank) {
		this.asBlank = isPageBlank;
	}
	
	public boolean isForcePublishState() {
		return forcePublishState;
	}

	public void setForcePublishState(boolean forcePublishState) {
		this.forcePublishState = forcePublishState;
	}
	
	public boolean isFromBulk() {
		return fromBulk;
	}

	public void setFromBulk(boolean fromBulk) {
		this.fromBulk = fromBulk;
	}
	
	public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}
	
	public boolean isWarning() {
		return warning;
	}

	public void setWarning(boolean warning) {
		this.warning = warning;
	}

	public Boolean getBulkNotAllowConfluenceLinks() {
		return bulkNotAllowConfluenceLinks;
	}

	public void setBulkNotAllowConfluenceLinks(Boolean bulkNotAllowConfluenceLinks) {
		this.bulkNotAllowConfluenceLinks = bulkNotAllowConfluenceLinks;
	}

	public Boolean getBulkNotAllowUnsupportedMacros() {
		return bulkNotAllowUnsupportedMacros;
	}

	public void setBulkNotAllowUnsupportedMacros(Boolean bulkNotAllowUnsupportedMacros) {
		this.bulkNotAllowUnsupportedMacros = bulkNotAllowUnsupportedMacros;
	}

	public Map<Long, ZPageLink> getPageLinks() {
		return pageLinks;
	}

	public void setPageLinks(Map<Long, ZPageLink> pageLinks) {
		this.pageLinks = pageLinks;
	}
	
}
