// Stand-in for the Confluence host API (com.atlassian.sal.api.transaction.TransactionCallback).
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
	T doInTransaction();
}
