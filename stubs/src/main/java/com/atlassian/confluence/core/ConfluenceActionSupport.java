// Stand-in for the Confluence host API (com.atlassian.confluence.core.ConfluenceActionSupport): base of the plug-in's actions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public class ConfluenceActionSupport {
	public static final String SUCCESS = "success";

	public String execute() throws Exception {
		return SUCCESS;
	}

	public ConfluenceUser getAuthenticatedUser() {
		return AuthenticatedUserThreadLocal.get();
	}
}
