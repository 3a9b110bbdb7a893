// Stand-in for the Confluence host API (com.atlassian.sal.api.UrlMode).
package com.atlassian.sal.api;

public enum UrlMode {
	ABSOLUTE
}
