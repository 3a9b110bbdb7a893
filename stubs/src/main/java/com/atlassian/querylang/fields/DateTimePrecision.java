// Stand-in for the Confluence host API (com.atlassian.querylang.fields.DateTimePrecision).
package com.atlassian.querylang.fields;

import org.joda.time.DateTime;

public class DateTimePrecision {
	private final DateTime start;
	private final DateTime end;

	public DateTimePrecision(DateTime startInclusive, DateTime endExclusive) {
		this.start = startInclusive;
		this.end = endExclusive;
	}

	public DateTime calcStartDateTimeInclusive() {
		return start;
	}

	public DateTime calcEndDateTimeExclusive() {
		return end;
	}
}
