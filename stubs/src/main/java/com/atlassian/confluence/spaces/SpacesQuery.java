// Stand-in for the Confluence host API (com.atlassian.confluence.spaces.SpacesQuery): which spaces to list.
package com.atlassian.confluence.spaces;

import java.util.Set;

public class SpacesQuery {
	private final Set<String> spaceKeys;

	SpacesQuery(Set<String> spaceKeys) {
		this.spaceKeys = spaceKeys;
	}

	public static Builder newQuery() {
		return new Builder();
	}

	/** Null means every space. */
	public Set<String> getSpaceKeys() {
		return spaceKeys;
	}

	public static class Builder {
		private Set<String> spaceKeys;

		public Builder withSpaceKeys(Set<String> spaceKeys) {
			this.spaceKeys = spaceKeys;
			return this;
		}

		public SpacesQuery build() {
			return new SpacesQuery(spaceKeys);
		}
	}
}
