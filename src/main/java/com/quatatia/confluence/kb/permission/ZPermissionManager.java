/*
 * Declares checks of a user's membership in a space's groups and of whether a space has settings.
 */
package com.quatatia.confluence.kb.permission;

import com.atlassian.user.User;

public interface ZPermissionManager {
	public Boolean doesUserBelongsToSpaceGroups(User user, String spaceKey);
	public Boolean isSpaceSettingsConfigured(String spaceKey);
}
