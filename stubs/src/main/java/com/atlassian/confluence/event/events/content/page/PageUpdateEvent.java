// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.content.page.PageUpdateEvent): fired when a page is updated.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
	public PageUpdateEvent(Object src, Page page) {
		super(src, page);
	}
}
