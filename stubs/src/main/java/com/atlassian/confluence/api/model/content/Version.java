// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.content.Version): a version number of content or a property.
package com.atlassian.confluence.api.model.content;

public class Version {
	private final int number;

	public Version(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public VersionBuilder nextBuilder() {
		return new VersionBuilder(number + 1);
	}

	public static class VersionBuilder {
		private final int number;

		VersionBuilder(int number) {
			this.number = number;
		}

		public Version build() {
			return new Version(number);
		}
	}
}
