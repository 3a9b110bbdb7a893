// Stand-in for the Confluence host API (com.atlassian.confluence.api.service.search.CQLSearchService): searches content by CQL.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.search.SearchPageResponse;

public interface CQLSearchService {
	SearchPageResponse<Content> searchContent(String cql, PageRequest pageRequest, Expansion... expansions);
}
