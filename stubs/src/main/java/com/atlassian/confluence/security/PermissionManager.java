// Stand-in for the Confluence host API (com.atlassian.confluence.security.PermissionManager): answers permissions.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
	boolean isConfluenceAdministrator(User user);

	boolean isSystemAdministrator(User user);

	boolean hasPermission(User user, Permission permission, Object target);

	/** Runs the task without permission checks. */
	void withExemption(Runnable task);
}
