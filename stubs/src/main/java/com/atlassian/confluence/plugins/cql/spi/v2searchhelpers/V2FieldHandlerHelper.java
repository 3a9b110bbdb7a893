// Stand-in for the Confluence host API (com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper): wraps a search query for a CQL field handler.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.expressiondata.RangeExpressionData;

public class V2FieldHandlerHelper {
	public static V2SearchQueryWrapper wrapV2Search(SearchQuery query, RangeExpressionData expressionData) {
		return new V2SearchQueryWrapper(query);
	}
}
