package com.quatatia.confluence.kb.salesforce.actions.article.field;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleBodyBean;

/**
 * A rich text area field of the article type, offered as the article body.
 */
public class RTAField extends SalesforceArticleBodyBean {

	public RTAField(String name, String label) {
		super(name, label);
	}
}
