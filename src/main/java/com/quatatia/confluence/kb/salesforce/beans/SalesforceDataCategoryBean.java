package com.quatatia.confluence.kb.salesforce.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A data category chosen for an article, with the group it belongs to.
 */
@XmlRootElement
public class SalesforceDataCategoryBean {
	@XmlElement
	private String categoryGroup;
	@XmlElement
	private String category;

	public String getCategoryGroup() {
		return categoryGroup;
	}

	public void setCategoryGroup(String categoryGroup) {
		this.categoryGroup = categoryGroup;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
