// Stand-in for the Confluence host API (com.atlassian.spring.container.ContainerManager): components the host start registers by key.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager {
	private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<>();

	public static void setComponent(String key, Object component) {
		COMPONENTS.put(key, component);
	}

	public static Object getComponent(String key) {
		return COMPONENTS.get(key);
	}
}
