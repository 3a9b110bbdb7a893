/*
 * JAXB-serialisable holder that extends ZPageMeta. It adds a list of category and section records,
 * a default locale, Long ids for the section, category and article, a mode string and a boolean
 * flag. It has accessors only and no logic.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import com.quatatia.confluence.kb.beans.ZPageMeta;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZendeskCreateMeta extends ZPageMeta {
	/**
	 * Not marked nillable or optional, unlike the other elements; no empty list is created by
	 * default, so it is null until set.
	 */
	@XmlElement
	private List<ZendeskCategorySectionRecord> lstCategories;
	@XmlElement(nillable = true, required = false)
    private String defaultLocale;
	/**
	 * The ids are Long objects, so an absent value stays null. The flag below is a primitive, so
	 * an absent value reads as false and nillable never yields null for it.
	 */
	@XmlElement(nillable = true, required = false)
	private Long section;
	@XmlElement(nillable = true, required = false)
	private Long category;
	@XmlElement(nillable = true, required = false)
	private Long articleId;
	@XmlElement(nillable = true, required = false)
	private String mode;
	@XmlElement(nillable = true, required = false)
	private boolean descendantsCategorySectionPage;

	public List<ZendeskCategorySectionRecord> getLstCategories() {
		return lstCategories;
	}

	public void setLstCategories(List<ZendeskCategorySectionRecord> lstCategories) {
		this.lstCategories = lstCategories;
	}

	public String getDefaultLocale() {
		return defaultLocale;
	}

	public void setDefaultLocale(String defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

	public Long getSection() {
		return section;
	}

	public void setSection(Long section) {
		this.section = section;
	}

	public Long getCategory() {
		return category;
	}

	public void setCategory(Long category) {
		this.category = category;
	}

	public Long getArticleId() {
		return articleId;
	}

	public void setArticleId(Long articleId) {
		this.articleId = articleId;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public boolean isDescendantsCategorySectionPage() {
		return descendantsCategorySectionPage;
	}

	public void setDescendantsCategorySectionPage(boolean descendantsCategorySectionPage) {
		this.descendantsCategorySectionPage = descendantsCategorySectionPage;
	}

	
}
