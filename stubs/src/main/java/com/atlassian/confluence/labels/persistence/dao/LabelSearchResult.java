// Stand-in for the Confluence host API (com.atlassian.confluence.labels.persistence.dao.LabelSearchResult): a label found by a search, with its count.
package com.atlassian.confluence.labels.persistence.dao;

import com.atlassian.confluence.labels.Label;

public class LabelSearchResult {
	private final Label label;
	private final int count;

	public LabelSearchResult(Label label, int count) {
		this.label = label;
		this.count = count;
	}

	public Label getLabel() {
		return label;
	}

	public int getCount() {
		return count;
	}
}
