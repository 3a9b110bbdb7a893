// Stand-in for the Confluence host API (com.atlassian.confluence.content.service.page.PageLocator): locates one page.
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.pages.Page;

public class PageLocator {
	private final Page page;

	public PageLocator(Page page) {
		this.page = page;
	}

	public Page getPage() {
		return page;
	}
}
