// Stand-in for the Confluence host API (com.atlassian.confluence.plugins.index.api.FieldDescriptor): one field written to the search index.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
	public enum Store { YES }

	private final String name;
	private final String value;

	public FieldDescriptor(String name, String value, Store store) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
