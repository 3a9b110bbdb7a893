// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.Expansion): one property name to expand.
package com.atlassian.confluence.api.model;

public class Expansion {
	public Expansion(String propertyName) {
	}
}
