// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.query.QueryStringQuery): a query string over some fields.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class QueryStringQuery implements SearchQuery {
	private final List<String> fieldNames;
	private final String query;
	private final BooleanOperator operator;

	public QueryStringQuery(List<String> fieldNames, String query, BooleanOperator operator) {
		this.fieldNames = fieldNames;
		this.query = query;
		this.operator = operator;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public String getQuery() {
		return query;
	}

	public BooleanOperator getOperator() {
		return operator;
	}
}
