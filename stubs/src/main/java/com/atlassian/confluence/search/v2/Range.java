// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.Range): a range of numbers; null ends are open.
package com.atlassian.confluence.search.v2;

public class Range {
	private final Long from;
	private final Long to;
	private final boolean includeFrom;
	private final boolean includeTo;

	public Range(Long from, Long to, boolean includeFrom, boolean includeTo) {
		this.from = from;
		this.to = to;
		this.includeFrom = includeFrom;
		this.includeTo = includeTo;
	}

	public Long getFrom() {
		return from;
	}

	public Long getTo() {
		return to;
	}

	public boolean isIncludeFrom() {
		return includeFrom;
	}

	public boolean isIncludeTo() {
		return includeTo;
	}
}
