// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.content.JsonSpaceProperty): a JSON property of a space.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;

public class JsonSpaceProperty {
	private final Space space;
	private final String key;
	private final JsonString value;
	private final Version version;

	JsonSpaceProperty(SpacePropertyBuilder b) {
		this.space = b.space;
		this.key = b.key;
		this.value = b.value;
		this.version = b.version;
	}

	public static SpacePropertyBuilder builder() {
		return new SpacePropertyBuilder();
	}

	public Space getSpace() {
		return space;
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

	public static class SpacePropertyBuilder {
		private Space space;
		private String key;
		private JsonString value;
		private Version version;

		public SpacePropertyBuilder space(Space space) {
			this.space = space;
			return this;
		}

		public SpacePropertyBuilder key(String key) {
			this.key = key;
			return this;
		}

		public SpacePropertyBuilder value(JsonString value) {
			this.value = value;
			return this;
		}

		public SpacePropertyBuilder version(Version version) {
			this.version = version;
			return this;
		}

		public JsonSpaceProperty build() {
			return new JsonSpaceProperty(this);
		}
	}
}
