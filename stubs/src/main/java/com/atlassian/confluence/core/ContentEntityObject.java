// Stand-in for the Confluence host API (com.atlassian.confluence.core.ContentEntityObject): stored content with an id.
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;

public class ContentEntityObject implements Searchable {
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIdAsString() {
		return Long.toString(id);
	}
}
