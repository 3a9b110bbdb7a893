package com.quatatia.confluence.kb.zendesk.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sections belonging to one category; categoryId tells the caller which category the list answers.
 */
@XmlRootElement
public class ZendeskSectionsResponse {

	@XmlElement
	private long categoryId;

	@XmlElement
	private List<ZendeskCategorySectionRecord> lstSections;

	/**
	 * @return the lstSections
	 */
	public List<ZendeskCategorySectionRecord> getLstSections() {
		return lstSections;
	}

	/**
	 * @param lstSections
	 *            the lstSections to set
	 */
	public void setLstSections(List<ZendeskCategorySectionRecord> lstSections) {
		this.lstSections = lstSections;
	}

	/**
	 * @return the categoryId
	 */
	public long getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

}
