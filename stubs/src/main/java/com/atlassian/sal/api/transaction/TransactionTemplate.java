// Stand-in for the Confluence host API (com.atlassian.sal.api.transaction.TransactionTemplate): runs the callback.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
	public <T> T execute(TransactionCallback<T> action) {
		return action.doInTransaction();
	}
}
