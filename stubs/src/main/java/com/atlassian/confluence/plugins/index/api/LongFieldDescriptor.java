// Stand-in for the Confluence host API (com.atlassian.confluence.plugins.index.api.LongFieldDescriptor): a number field written to the search index.
package com.atlassian.confluence.plugins.index.api;

public class LongFieldDescriptor extends FieldDescriptor {
	private final long longValue;

	public LongFieldDescriptor(String name, long value, Store store) {
		super(name, Long.toString(value), store);
		this.longValue = value;
	}

	public long getLongValue() {
		return longValue;
	}
}
