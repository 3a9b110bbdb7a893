// Stand-in for the Confluence host API (com.atlassian.user.GroupManager).
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

public interface GroupManager {
	Pager<Group> getGroups() throws EntityException;
}
