/*
 * Serializable pair of a Salesforce article type name and its object name, which is the name with
 * the "__kav" postfix removed.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import java.io.Serializable;

public class SalesforceArticleTypeBean implements Serializable {
	
	private static final long serialVersionUID = 3045225953365882301L;
	private static String KNOWLEDGE_ARTICLE_TYPE_POSTFIX = "__kav";

	private String name;
	private String objectName;
	
	public SalesforceArticleTypeBean() {
		this.name = "";
		this.objectName = "";
	}
	public SalesforceArticleTypeBean(String name) {
		this.name = name;
		// Removes every occurrence of the postfix, so "FAQ__kav" gives "FAQ". A null name throws
		// NullPointerException.
		this.objectName = name.replace(KNOWLEDGE_ARTICLE_TYPE_POSTFIX, "");
	}

	public String getName() {
		return name;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
}
