// Stand-in for the Confluence host API (com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper): a search query built by a CQL field handler.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;

public class V2SearchQueryWrapper {
	private final SearchQuery query;

	public V2SearchQueryWrapper(SearchQuery query) {
		this.query = query;
	}

	public SearchQuery getQuery() {
		return query;
	}
}
