// Stand-in for the Confluence host API (com.atlassian.plugin.webresource.impl.RequestCache).
package com.atlassian.plugin.webresource.impl;

public class RequestCache {
	public RequestCache(Globals globals) {
	}
}
