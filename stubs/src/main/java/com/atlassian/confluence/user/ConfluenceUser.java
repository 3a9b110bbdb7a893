// Stand-in for the Confluence host API (com.atlassian.confluence.user.ConfluenceUser): a user of the site.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {
	UserKey getKey();

	String getName();

	String getFullName();
}
