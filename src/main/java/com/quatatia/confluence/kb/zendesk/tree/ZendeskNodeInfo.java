/*
 * JAXB-serialized tree node that extends the shared page node info with Zendesk section, category
 * and article ids plus per-locale translations. ZendeskInfoMaker fills it. Each field is nillable,
 * so JAXB writes null values as nil elements instead of leaving them out.
 */
package com.quatatia.confluence.kb.zendesk.tree;

import com.quatatia.confluence.kb.tree.ZPageNodeInfo;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskTranslationBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZendeskNodeInfo extends ZPageNodeInfo{
	@XmlElement(nillable = true, required = false)
	private String sectionId;
	@XmlElement(nillable = true, required = false)
	private String categoryId;	
	@XmlElement(nillable = true, required = false)
	private String articleId;
	/**
	 * Stays null when the page has no stored publication record, and is an empty list when that
	 * record holds no publications.
	 */
	@XmlElement(nillable = true, required = false)
	private List<ZendeskTranslationBean> translations;
	
	public String getSectionId() {
		return sectionId;
	}
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
	public String getArticleId() {
		return articleId;
	}
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	public List<ZendeskTranslationBean> getTranslations() {
		return translations;
	}
	public void setTranslations(List<ZendeskTranslationBean> translations) {
		this.translations = translations;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	

}
