// Stand-in for the Confluence host API (com.atlassian.confluence.security.Permission): the permission asked for.
package com.atlassian.confluence.security;

public enum Permission {
	ADMINISTER, VIEW
}
