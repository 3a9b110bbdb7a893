// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.plugin.PluginDisableEvent): fired when a plug-in is disabled.
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class PluginDisableEvent extends ConfluenceEvent {
	private final String pluginKey;

	public PluginDisableEvent(String pluginKey) {
		super(pluginKey);
		this.pluginKey = pluginKey;
	}

	public String getPluginKey() {
		return pluginKey;
	}
}
