// Stand-in for the Confluence host API (com.opensymphony.webwork.ServletActionContext): the request of the action being run.
package com.opensymphony.webwork;

import javax.servlet.http.HttpServletRequest;

public class ServletActionContext {
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

	public static HttpServletRequest getRequest() {
		return REQUEST.get();
	}

	/** Set by the stand-in's action dispatcher around each action. */
	public static void setRequest(HttpServletRequest request) {
		REQUEST.set(request);
	}
}
