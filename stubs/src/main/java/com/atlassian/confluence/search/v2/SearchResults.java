// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.SearchResults): the results of an index search.
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;

import java.util.List;

public class SearchResults {
	private final List<Searchable> results;
	private final int unfilteredResultsCount;

	public SearchResults(List<Searchable> results, int unfilteredResultsCount) {
		this.results = results;
		this.unfilteredResultsCount = unfilteredResultsCount;
	}

	public List<Searchable> getResults() {
		return results;
	}

	public int getUnfilteredResultsCount() {
		return unfilteredResultsCount;
	}
}
