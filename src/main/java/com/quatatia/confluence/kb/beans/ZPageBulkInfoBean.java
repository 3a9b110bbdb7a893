/*
 * JAXB bean for one page row of a bulk list: page id, title and URL path, plus the action taken
 * and any error. The one-argument parsePage fills only the page fields and leaves action null and
 * error false; the four-argument form hands the whole row to SalesforcePageBulkInfoBean, which
 * gets the settings and request services to work out the publication state. Plain getters and
 * setters carry the rest.
 */
package com.quatatia.confluence.kb.beans;

import com.atlassian.confluence.pages.Page;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePageBulkInfoBean;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page row of a bulk summary or bulk progress list.
 */
@XmlRootElement
public class ZPageBulkInfoBean {
	@XmlElement
	private long pageId;
	@XmlElement
	private String pageTitle;
	@XmlElement
	private String pageUrl;
	@XmlElement
	private String action;
	@XmlElement
	private boolean error;
	@XmlElement
	private String errorMessage;

	public ZPageBulkInfoBean() {
	}

	/**
	 * Copies id, title and URL path of the page.
	 */
	public static ZPageBulkInfoBean parsePage(Page page) {
		// Only id, title and URL path are copied from the page; action stays null and error false
		// until a caller sets them.
		ZPageBulkInfoBean zpbib = new ZPageBulkInfoBean();
		zpbib.setPageId(page.getId());
		zpbib.setPageTitle(page.getTitle());
		zpbib.setPageUrl(page.getUrlPath());
		return zpbib;
	}

	/**
	 * A row of a finished bulk publication: the Salesforce form, the only target this layer serves.
	 */
	public static ZPageBulkInfoBean parsePage(Page page, BulkPublicationStatusEntity publication, ZSettingsService zSettingsService, ZRequestService zRequestService) {
		// Delegates entirely; whatever SalesforcePageBulkInfoBean builds, including its action and
		// error fields, is returned unchanged.
		return SalesforcePageBulkInfoBean.parsePage(page, publication, zSettingsService, zRequestService);
	}

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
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
}
