// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.query.LongRangeQuery): a range query on a number field.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchQuery;

public class LongRangeQuery implements SearchQuery {
	private final String fieldName;
	private final Range range;

	public LongRangeQuery(String fieldName, Range range) {
		this.fieldName = fieldName;
		this.range = range;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Range getRange() {
		return range;
	}
}
