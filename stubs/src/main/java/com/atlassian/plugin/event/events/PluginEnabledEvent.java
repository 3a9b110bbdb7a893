// Stand-in for the Confluence host API (com.atlassian.plugin.event.events.PluginEnabledEvent).
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {
	private final Plugin plugin;

	public PluginEnabledEvent(Plugin plugin) {
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}
}
