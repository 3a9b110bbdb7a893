// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.SearchQuery): a query of the search index.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
