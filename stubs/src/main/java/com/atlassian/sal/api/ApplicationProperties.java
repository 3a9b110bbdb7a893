// Stand-in for the Confluence host API (com.atlassian.sal.api.ApplicationProperties).
package com.atlassian.sal.api;

public interface ApplicationProperties {
	String getBaseUrl(UrlMode urlMode);
}
