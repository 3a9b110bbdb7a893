// Stand-in for the Confluence host API (com.atlassian.confluence.macro.browser.beans.MacroMetadata): a macro's title and owning plug-in.
package com.atlassian.confluence.macro.browser.beans;

public class MacroMetadata {
	private final MacroI18NModuleKey title;
	private final String pluginKey;

	public MacroMetadata(MacroI18NModuleKey title, String pluginKey) {
		this.title = title;
		this.pluginKey = pluginKey;
	}

	public MacroI18NModuleKey getTitle() {
		return title;
	}

	public String getPluginKey() {
		return pluginKey;
	}
}
