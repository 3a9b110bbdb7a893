// Stand-in for the Confluence host API (com.atlassian.confluence.spaces.Space): a space.
package com.atlassian.confluence.spaces;

public class Space {
	private final long id;
	private final String key;
	private final String name;

	public Space(long id, String key, String name) {
		this.id = id;
		this.key = key;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
