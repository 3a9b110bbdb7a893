// Stand-in for the Confluence host API (com.atlassian.user.User).
package com.atlassian.user;

public interface User {
	String getFullName();

	String getName();
}
