package com.quatatia.confluence.kb.salesforce.beans;

/**
 * The text field of the article type that receives the Confluence page id.
 */
public class SalesforceArticleRelatedPageIdBean {

	private String name;
	private String label;

	public SalesforceArticleRelatedPageIdBean() {
	}

	public SalesforceArticleRelatedPageIdBean(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
