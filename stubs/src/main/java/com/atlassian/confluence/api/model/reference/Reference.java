// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.reference.Reference): a reference to an object by its id properties.
package com.atlassian.confluence.api.model.reference;

import java.util.Map;

public class Reference<T> {
	private final T value;
	private final Map<Object, Object> idProperties;

	public Reference(T value, Map<Object, Object> idProperties) {
		this.value = value;
		this.idProperties = idProperties;
	}

	public T get() {
		return value;
	}

	public Map<Object, Object> getIdProperties() {
		return idProperties;
	}
}
