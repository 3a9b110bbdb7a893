// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.ContentSearch): a query with its paging (exactly two public constructors, as the plug-in picks one by arity).
package com.atlassian.confluence.search.v2;

public class ContentSearch {
	private final SearchQuery query;
	private final int startOffset;
	private final int limit;

	public ContentSearch(SearchQuery query, Object sort, int startOffset, int limit) {
		this.query = query;
		this.startOffset = startOffset;
		this.limit = limit;
	}

	public ContentSearch(SearchQuery query, Object sort, Object filter, int startOffset, int limit) {
		this(query, sort, startOffset, limit);
	}

	public SearchQuery getQuery() {
		return query;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getLimit() {
		return limit;
	}
}
