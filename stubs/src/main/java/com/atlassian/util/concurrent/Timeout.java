// Stand-in for the Confluence host API (com.atlassian.util.concurrent.Timeout).
package com.atlassian.util.concurrent;

import java.util.concurrent.TimeUnit;

public class Timeout {
	private final long deadlineMillis;

	private Timeout(long deadlineMillis) {
		this.deadlineMillis = deadlineMillis;
	}

	public static Timeout getMillisTimeout(long time, TimeUnit unit) {
		return new Timeout(System.currentTimeMillis() + unit.toMillis(time));
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= deadlineMillis;
	}
}
