// Stand-in for the Confluence host API (com.atlassian.util.concurrent.Timeout).
package com.atlassian.util.concurrent;

import java.util.concurrent.TimeUnit;

public class Timeout {
	public static Timeout getMillisTimeout(long time, TimeUnit unit) {
		return new Timeout();
	}
}
