/*
 * Describes one backed-up page by id and title, plus four Salesforce-related property strings for
 * article, attachment, publications and history. Every field starts as a single space rather than
 * null. The id is kept as text, and getPageIdLong gives its numeric form.
 */
package com.quatatia.confluence.kb.salesforce.backup.xml.data;

public class Page {

	private String pageId = " ";
	private String pageTitle = " ";
	
	private String sfArticleProperty = " ";
	private String sfAttachmentProperty = " ";
	private String sfPublicationsProperty = " ";
	private String sfHistoryProperty = " ";


	public String getPageId() {
		return pageId;
	}
	/**
	 * Returns null instead of throwing when the id is not a number. With the default id of a
	 * single space, Long.parseLong fails and the result is null.
	 */
	public Long getPageIdLong() {
		try {
			return Long.parseLong(pageId);
		}catch(NumberFormatException e) {
			return null;
		}
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	public String getPageTitle() {
		return pageTitle;
	}
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
	public String getSfArticleProperty() {
		return sfArticleProperty;
	}
	public void setSfArticleProperty(String sfArticleProperty) {
		this.sfArticleProperty = sfArticleProperty;
	}
	
	public String getSfAttachmentProperty() {
		return sfAttachmentProperty;
	}
	public void setSfAttachmentProperty(String sfAttachmentProperty) {
		this.sfAttachmentProperty = sfAttachmentProperty;
	}
	public String getSfPublicationsProperty() {
		return sfPublicationsProperty;
	}
	public void setSfPublicationsProperty(String sfPublicationsProperty) {
		this.sfPublicationsProperty = sfPublicationsProperty;
	}
	public String getSfHistoryProperty() {
		return sfHistoryProperty;
	}
	public void setSfHistoryProperty(String sfHistoryProperty) {
		this.sfHistoryProperty = sfHistoryProperty;
	}


}
