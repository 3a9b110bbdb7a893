/*
 * Groups the general Salesforce settings into four nested beans: article type, article body,
 * languages and related page id. No constructor sets them, so each starts null until its setter
 * runs. The bulk publish task reads getLanguages().getDefaultLanguage(), so that call throws if
 * languages was never set.
 */
package com.quatatia.confluence.kb.salesforce.beans;

public class SalesforceGeneralSettingsBean {

	private SalesforceArticleTypeBean articleType;
	private SalesforceArticleBodyBean articleBody;
	private SalesforceLanguagesBean languages;
	private SalesforceArticleRelatedPageIdBean relatedPageId;

	public SalesforceArticleTypeBean getArticleType() {
		return articleType;
	}

	public void setArticleType(SalesforceArticleTypeBean articleType) {
		this.articleType = articleType;
	}

	public SalesforceArticleBodyBean getArticleBody() {
		return articleBody;
	}

	public void setArticleBody(SalesforceArticleBodyBean articleBody) {
		this.articleBody = articleBody;
	}

	public SalesforceLanguagesBean getLanguages() {
		return languages;
	}

	public void setLanguages(SalesforceLanguagesBean languages) {
		this.languages = languages;
	}

	public SalesforceArticleRelatedPageIdBean getRelatedPageId() {
		return relatedPageId;
	}

	public void setRelatedPageId(SalesforceArticleRelatedPageIdBean relatedPageId) {
		this.relatedPageId = relatedPageId;
	}
}
