// Stand-in for the Confluence host API (com.atlassian.querylang.fields.DateTimeFieldHandler).
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.RangeExpressionData;

public interface DateTimeFieldHandler<T> {
	T build(RangeExpressionData expressionData, DateTimePrecision precision);
}
