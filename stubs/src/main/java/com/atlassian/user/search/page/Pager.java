// Stand-in for the Confluence host API (com.atlassian.user.search.page.Pager).
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class here; the host's Pager is an interface.
 */
public class Pager<T> implements Iterable<T> {
	private final List<T> items;

	public Pager(Iterable<? extends T> items) {
		this.items = new ArrayList<>();
		items.forEach(this.items::add);
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
