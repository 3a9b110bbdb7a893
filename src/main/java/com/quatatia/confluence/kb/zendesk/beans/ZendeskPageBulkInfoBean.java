/*
 * Bulk-status row for one Confluence page published to Zendesk. parsePage copies the page's id,
 * title and URL path, parses the stored article id, and adds exactly one translation entry built
 * from the publication record's locale and translation id. The public URL comes from
 * ZendeskPublishUtils.getZendeskUrl.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import com.atlassian.confluence.pages.Page;
import com.quatatia.confluence.kb.beans.ZPageBulkInfoBean;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntity;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskPublishUtils;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZendeskPageBulkInfoBean extends ZPageBulkInfoBean {

	@XmlElement
	private long articleId = 0;
	@XmlElement
	private List<ZendeskTranslationBean> publications = new LinkedList<ZendeskTranslationBean>();

	public long getArticleId() {
		return this.articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public List<ZendeskTranslationBean> getPublications() {
		return this.publications;
	}

	public void setPublications(List<ZendeskTranslationBean> publications) {
		this.publications = publications;
	}

	public static ZPageBulkInfoBean parsePage(Page page, BulkPublicationStatusEntity publication,
			ZCredentials credentials) {
		ZendeskPageBulkInfoBean zpbib = new ZendeskPageBulkInfoBean();
		zpbib.setPageId(page.getId());
		zpbib.setPageTitle(page.getTitle());
		zpbib.setPageUrl(page.getUrlPath());
		// The article and translation ids are stored as strings; a null or non-numeric value makes
		// Long.parseLong throw NumberFormatException, and no bean is returned.
		zpbib.setArticleId(Long.parseLong(publication.getArticleId()));
		ZendeskTranslationBean ztb = new ZendeskTranslationBean();
		ztb.setLocale(publication.getLocale());
		ztb.setTranslationId(Long.parseLong(publication.getTranslationId()));
		// Gets the unparsed article id string and the record's locale.
		ztb.setUrl(ZendeskPublishUtils.getZendeskUrl(credentials, publication.getLocale(), publication.getArticleId()));
		zpbib.getPublications().add(ztb);

		return zpbib;
	}
}
