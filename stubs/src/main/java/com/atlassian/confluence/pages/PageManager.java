// Stand-in for the Confluence host API (com.atlassian.confluence.pages.PageManager): finds pages.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.Collection;
import java.util.List;

public interface PageManager {
	Page getPage(long id);

	Page getPage(String spaceKey, String title);

	Page getPageByVersion(Page page, int version);

	List<Page> getPages(Space space, boolean currentOnly);

	List<Page> getPages(List<Long> ids);

	Collection<Long> getPageIds(Space space);
}
