package com.quatatia.confluence.kb.salesforce.beans;

/**
 * The rich text field of the article type that receives the page body.
 */
public class SalesforceArticleBodyBean {

	private String name;
	private String label;

	public SalesforceArticleBodyBean() {
	}

	public SalesforceArticleBodyBean(String name, String label) {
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
