// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.InvalidSearchException): a search the index cannot run.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
	public InvalidSearchException(String message) {
		super(message);
	}
}
