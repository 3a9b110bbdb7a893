// Stand-in for the Confluence host API (com.atlassian.sal.api.component.ComponentLocator): a lookup the host start sets.
package com.atlassian.sal.api.component;

import java.util.function.Function;

public class ComponentLocator {
	private static volatile Function<Class<?>, Object> lookup = type -> null;

	public static void setLookup(Function<Class<?>, Object> componentLookup) {
		lookup = componentLookup;
	}

	public static <T> T getComponent(Class<T> type) {
		return type.cast(lookup.apply(type));
	}
}
