// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.content.id.ContentId): the id of a content, as a number.
package com.atlassian.confluence.api.model.content.id;

import org.codehaus.jackson.annotate.JsonValue;

public class ContentId {
	private final long id;

	private ContentId(long id) {
		this.id = id;
	}

	public static ContentId of(long id) {
		return new ContentId(id);
	}

	public static ContentId valueOf(String s) {
		return new ContentId(Long.parseLong(s.trim()));
	}

	public static ContentId deserialise(String s) {
		return valueOf(s);
	}

	@JsonValue
	public String serialise() {
		return Long.toString(id);
	}

	public long asLong() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContentId && ((ContentId) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return serialise();
	}
}
