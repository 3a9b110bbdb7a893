// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.content.ContentType): the kind of a content.
package com.atlassian.confluence.api.model.content;

public class ContentType {
	public static final ContentType PAGE = new ContentType("page");

	private final String type;

	public ContentType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
