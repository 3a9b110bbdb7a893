// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.content.page.PageViewEvent): fired when a page is viewed.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageViewEvent extends PageEvent {
	public PageViewEvent(Object src, Page page) {
		super(src, page);
	}
}
