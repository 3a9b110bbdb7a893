// Stand-in for the Confluence host API (com.atlassian.confluence.user.UserAccessor): finds users, their groups and preferences.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor {
	ConfluenceUser getUserByName(String name);

	List<String> getGroupNames(User user);

	ConfluenceUserPreferences getConfluenceUserPreferences(User user);

	ProfilePictureInfo getUserProfilePicture(User user);
}
