// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.content.Space): a space as the REST API gives it.
package com.atlassian.confluence.api.model.content;

public class Space {
	private final String key;
	private final String name;

	public Space(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
