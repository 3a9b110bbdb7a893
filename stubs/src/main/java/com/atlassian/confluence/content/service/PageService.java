// Stand-in for the Confluence host API (com.atlassian.confluence.content.service.PageService): finds old versions of pages.
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.page.PageLocator;

public abstract class PageService {
	public abstract PageLocator getPageVersionLocator(long pageId, int version);
}
