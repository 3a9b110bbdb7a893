// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.pagination.PageRequest): a page of results to fetch.
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {
	int getStart();

	int getLimit();
}
