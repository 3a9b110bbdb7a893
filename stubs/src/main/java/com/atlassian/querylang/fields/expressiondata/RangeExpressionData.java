// Stand-in for the Confluence host API (com.atlassian.querylang.fields.expressiondata.RangeExpressionData).
package com.atlassian.querylang.fields.expressiondata;

public class RangeExpressionData {
	public enum Operator { GREATER_THAN, GREATER_OR_EQUALS, LESS_THAN, LESS_OR_EQUALS }

	private final Operator operator;
	private final String value;

	public RangeExpressionData(Operator operator, String value) {
		this.operator = operator;
		this.value = value;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}
}
