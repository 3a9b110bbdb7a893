// Stand-in for the Confluence host API (com.atlassian.activeobjects.external.ActiveObjects).
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
	<T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

	<T extends RawEntity<K>, K> T get(Class<T> type, K key);

	void delete(RawEntity<?>... entities);

	<K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

	<K> int count(Class<? extends RawEntity<K>> type);

	<T> T executeInTransaction(TransactionCallback<T> callback);
}
