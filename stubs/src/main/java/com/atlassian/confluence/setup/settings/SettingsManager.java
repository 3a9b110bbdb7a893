// Stand-in for the Confluence host API (com.atlassian.confluence.setup.settings.SettingsManager): gives the global settings.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
	private final Settings globalSettings = new Settings(null, null);

	public Settings getGlobalSettings() {
		return globalSettings;
	}
}
