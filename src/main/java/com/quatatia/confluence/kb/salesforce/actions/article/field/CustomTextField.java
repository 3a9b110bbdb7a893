package com.quatatia.confluence.kb.salesforce.actions.article.field;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleRelatedPageIdBean;

/**
 * A custom text field of the article type, offered to hold the related page id.
 */
public class CustomTextField extends SalesforceArticleRelatedPageIdBean {

	public CustomTextField(String name, String label) {
		super(name, label);
	}
}
