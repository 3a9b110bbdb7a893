// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.SearchManager): runs index searches.
package com.atlassian.confluence.search.v2;

public interface SearchManager {
	SearchResults search(ContentSearch search) throws InvalidSearchException;
}
