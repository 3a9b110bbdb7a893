// Stand-in for the Confluence host API (com.atlassian.sal.api.user.UserKey).
package com.atlassian.sal.api.user;

public class UserKey {
	private final String key;

	/**
	 * Null is accepted here; SAL's UserKey rejects it.
	 */
	public UserKey(String key) {
		this.key = key;
	}

	public String getStringValue() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserKey && key.equals(((UserKey) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
