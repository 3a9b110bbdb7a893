// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.JsonString): a JSON text value.
package com.atlassian.confluence.api.model;

public class JsonString {
	private final String value;

	public JsonString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
