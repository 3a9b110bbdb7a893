// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.search.SearchPageResponse): one page of search results with the total.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.List;

public class SearchPageResponse<T> extends PageResponse<T> {
	private final int totalSize;

	public SearchPageResponse(List<T> results, boolean hasMore, int totalSize) {
		super(results, hasMore);
		this.totalSize = totalSize;
	}

	public int totalSize() {
		return totalSize;
	}
}
