package com.quatatia.confluence.kb.zendesk.beans;

import com.quatatia.confluence.kb.beans.ZPagePublishBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Publish request for one Zendesk article. An article or section id of 0 means none. Read as
 * itself, not as the SalesforcePublishBean its base class names.
 */
@XmlRootElement
@JsonDeserialize(as = ZendeskPublishBean.class)
public class ZendeskPublishBean extends ZPagePublishBean {
	@XmlElement(nillable = true, required = false)
	private long articleId;
	@XmlElement(nillable = true, required = false)
	private long sectionId;
	@XmlElement(nillable = true, required = false)
	private List<ZendeskTranslationBean> translations;

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public long getSectionId() {
		return sectionId;
	}

	public void setSectionId(long sectionId) {
		this.sectionId = sectionId;
	}

	/**
	 * Never null: the list is created on first use.
	 */
	public List<ZendeskTranslationBean> getTranslations() {
		if (translations == null) {
			translations = new ArrayList<ZendeskTranslationBean>();
		}
		return translations;
	}

	public void setTranslations(List<ZendeskTranslationBean> translations) {
		this.translations = translations;
	}

	public void addTranslation(ZendeskTranslationBean translation) {
		getTranslations().add(translation);
	}
}
