// Stand-in for the Confluence host API (com.atlassian.confluence.user.AuthenticatedUserThreadLocal): the user of the current thread.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
	private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

	public static ConfluenceUser get() {
		return USER.get();
	}

	public static ConfluenceUser getUser() {
		return USER.get();
	}

	public static void set(ConfluenceUser user) {
		USER.set(user);
	}
}
