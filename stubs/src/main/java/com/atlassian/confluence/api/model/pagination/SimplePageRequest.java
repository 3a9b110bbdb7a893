// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.pagination.SimplePageRequest): start and limit of a page of results.
package com.atlassian.confluence.api.model.pagination;

public class SimplePageRequest implements PageRequest {
	private final int start;
	private final int limit;

	public SimplePageRequest(int start, int limit) {
		this.start = start;
		this.limit = limit;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}
}
