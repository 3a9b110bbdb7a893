// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.content.page.PageTrashedEvent): fired when a page is moved to the trash.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageTrashedEvent extends PageEvent {
	public PageTrashedEvent(Object src, Page page) {
		super(src, page);
	}
}
