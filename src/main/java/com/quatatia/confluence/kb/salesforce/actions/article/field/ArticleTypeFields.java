package com.quatatia.confluence.kb.salesforce.actions.article.field;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of the article type that can take the article body and the related page id.
 */
public class ArticleTypeFields {

	private final List<RTAField> articleBodyFields = new ArrayList<RTAField>();
	private final List<CustomTextField> articleRelatedPageIdFields = new ArrayList<CustomTextField>();

	public void addArticleBodyField(RTAField field) {
		articleBodyFields.add(field);
	}

	public void addRelatedPageIdField(CustomTextField field) {
		articleRelatedPageIdFields.add(field);
	}

	public List<RTAField> getArticleBodyFields() {
		return articleBodyFields;
	}

	public List<CustomTextField> getArticleRelatedPageIdFields() {
		return articleRelatedPageIdFields;
	}
}
