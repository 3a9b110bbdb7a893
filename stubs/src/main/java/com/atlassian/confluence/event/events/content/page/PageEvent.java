// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.content.page.PageEvent): base of page events.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageEvent extends ConfluenceEvent {
	private final Page page;

	public PageEvent(Object src, Page page) {
		super(src);
		this.page = page;
	}

	public Page getPage() {
		return page;
	}
}
