// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.pagination.PageResponse): one page of results.
package com.atlassian.confluence.api.model.pagination;

import java.util.Iterator;
import java.util.List;

/**
 * A class here; in Confluence, PageResponse is an interface.
 */
public class PageResponse<T> implements Iterable<T> {
	private final List<T> results;
	private final boolean hasMore;

	public PageResponse(List<T> results, boolean hasMore) {
		this.results = results;
		this.hasMore = hasMore;
	}

	public List<T> getResults() {
		return results;
	}

	public boolean hasMore() {
		return hasMore;
	}

	public Iterator<T> iterator() {
		return results.iterator();
	}
}
