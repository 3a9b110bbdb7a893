// Stand-in for the Confluence host API (com.atlassian.confluence.user.actions.ProfilePictureInfo): where a user's picture is.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
	private final String uriReference;

	public ProfilePictureInfo(String uriReference) {
		this.uriReference = uriReference;
	}

	public String getUriReference() {
		return uriReference;
	}
}
