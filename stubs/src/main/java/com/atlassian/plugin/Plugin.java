// Stand-in for the Confluence host API (com.atlassian.plugin.Plugin).
package com.atlassian.plugin;

public interface Plugin {
	String getKey();
}
