/*
 * JAXB-serialisable page link to a Zendesk article, with its translations as publications.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import com.quatatia.confluence.kb.beans.ZPageLink;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZendeskPageLink extends ZPageLink {

	@XmlElement
	private long articleId = 0;
	/**
	 * Starts empty, so callers can add to it directly.
	 */
	@XmlElement
	private List<ZendeskTranslationBean> publications = new LinkedList<ZendeskTranslationBean>();

	@Override
	public String getExternalId() {
		// An article id of 0 means unset and gives null; for example, 12345 gives "12345".
		return articleId != 0 ? Long.toString(articleId) : null;
	}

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

}
