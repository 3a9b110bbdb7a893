// Stand-in for the Confluence host API (com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext): who looks at which space and page.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class WebInterfaceContext {
	private final ConfluenceUser currentUser;
	private final Space space;
	private final Page page;

	public WebInterfaceContext(ConfluenceUser currentUser, Space space, Page page) {
		this.currentUser = currentUser;
		this.space = space;
		this.page = page;
	}

	public ConfluenceUser getCurrentUser() {
		return currentUser;
	}

	public Space getSpace() {
		return space;
	}

	public Page getPage() {
		return page;
	}
}
