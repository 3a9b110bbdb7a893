// Stand-in for the Confluence host API (com.atlassian.core.filters.ServletContextThreadLocal).
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

public class ServletContextThreadLocal {
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

	public static void setRequest(HttpServletRequest request) {
		REQUEST.set(request);
	}

	public static HttpServletRequest getRequest() {
		return REQUEST.get();
	}
}
