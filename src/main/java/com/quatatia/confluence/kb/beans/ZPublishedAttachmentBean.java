package com.quatatia.confluence.kb.beans;

import java.util.Date;

/**
 * Links a Confluence page attachment to its copy in an external system. It can also carry the file
 * content as Base64.
 */
public class ZPublishedAttachmentBean {
	/** ID given by the external system to the file (e.g. id of the file in Salesforce) */
	private String externalAttachmentId;
	/** ID of the page attachment in Confluence */
	private long confluenceAttachmentId;
	/** URL of the file within the external system (e.g. Zendesk) */
	private String externalAttachmentUrl;	
	/**
	 * No constructor sets this, so it stays null until setLastModificationDate is called.
	 */
	private Date lastModificationDate;
	/**
	 * Null means the instance carries no inline content. Only the four-argument constructor or the
	 * setter fills it.
	 */
	private String base64Content;
	
	/**
	 * Leaves the ids and the URL null and confluenceAttachmentId at 0 until the setters are
	 * called.
	 */
	public ZPublishedAttachmentBean(){
		
	}
	
	/**
	 * Creates a new instance for an attachment to be published.
	 * 
	 * @param externalAttachmentId - Attachment ID as per external system (e.g. for KnowledgeArticleVersionAttachment attachments on Salesforce)
	 * @param confluenceAttachmentId - Attachment ID as per Confluence page
	 * @param externalAttachmentUrl - Attachment URL as per external system (e.g. when an attachment was published to Salesforce, this is the URL within that system)
	 */
	public ZPublishedAttachmentBean(String externalAttachmentId, long confluenceAttachmentId, String externalAttachmentUrl){
		this.externalAttachmentId = externalAttachmentId;
		this.confluenceAttachmentId = confluenceAttachmentId;
		this.externalAttachmentUrl = externalAttachmentUrl;
		// Marks that this instance refers to the attachment only and carries no content.
		this.base64Content = null;
	}
	
	/**
	 * Creates a new instance for an attachment that carries its content as Base64.
	 * 
	 * @param externalAttachmentId - Attachment ID as per external system (e.g. for KnowledgeArticleVersionAttachment attachments on Salesforce)
	 * @param confluenceAttachmentId - Attachment ID as per Confluence page
	 * @param externalAttachmentUrl - Attachment URL as per external system (e.g. when an attachment was published to Salesforce, this is the URL within that system)
	 * @param base64Content - Attachment content converted to Base64.
	 */
	public ZPublishedAttachmentBean(String externalAttachmentId, long confluenceAttachmentId, String externalAttachmentUrl, String base64Content){
		this.externalAttachmentId = externalAttachmentId;
		this.confluenceAttachmentId = confluenceAttachmentId;
		this.externalAttachmentUrl = externalAttachmentUrl;
		this.base64Content = base64Content;
	}
	
	public String getExternalAttachmentId() {
		return externalAttachmentId;
	}
	
	public void setExternalAttachmentId(String externalAttachmentId) {
		this.externalAttachmentId = externalAttachmentId;
	}
	
	public long getConfluenceAttachmentId() {
		return confluenceAttachmentId;
	}
	
	public void setConfluenceAttachmentId(long confluenceAttachmentId) {
		this.confluenceAttachmentId = confluenceAttachmentId;
	}
	
	public String getExternalAttachmentUrl() {
		return externalAttachmentUrl;
	}
	
	public void setExternalAttachmentUrl(String externalAttachmentUrl) {
		this.externalAttachmentUrl = externalAttachmentUrl;
	}

	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	public void setLastModificationDate(Date lastModificationDate) {
		this.lastModificationDate = lastModificationDate;
	}

	public String getBase64Content() {
		return base64Content;
	}

	public void setBase64Content(String base64Content) {
		this.base64Content = base64Content;
	}
}
