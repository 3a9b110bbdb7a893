// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.content.JsonContentProperty): a JSON property of a content.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.reference.Reference;

import java.util.Collections;

public class JsonContentProperty {
	private final Content content;
	private final String key;
	private final JsonString value;
	private final Version version;

	JsonContentProperty(ContentPropertyBuilder b) {
		this.content = b.content;
		this.key = b.key;
		this.value = b.value;
		this.version = b.version;
	}

	public static ContentPropertyBuilder builder() {
		return new ContentPropertyBuilder();
	}

	public Reference<Content> getContentRef() {
		return new Reference<>(content, Collections.singletonMap(Content.IdProperties.id, content == null ? null : content.getId()));
	}

	public String getKey() {
		return key;
	}

	public JsonString getValue() {
		return value;
	}

	public Version getVersion() {
		return version;
	}

	public static class ContentPropertyBuilder {
		private Content content;
		private String key;
		private JsonString value;
		private Version version;

		public ContentPropertyBuilder content(Content content) {
			this.content = content;
			return this;
		}

		public ContentPropertyBuilder key(String key) {
			this.key = key;
			return this;
		}

		public ContentPropertyBuilder value(JsonString value) {
			this.value = value;
			return this;
		}

		public ContentPropertyBuilder version(Version version) {
			this.version = version;
			return this;
		}

		public JsonContentProperty build() {
			return new JsonContentProperty(this);
		}
	}
}
