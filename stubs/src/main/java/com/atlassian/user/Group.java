// Stand-in for the Confluence host API (com.atlassian.user.Group).
package com.atlassian.user;

public interface Group {
	String getName();
}
