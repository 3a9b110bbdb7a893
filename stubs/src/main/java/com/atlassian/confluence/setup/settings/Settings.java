// Stand-in for the Confluence host API (com.atlassian.confluence.setup.settings.Settings): the global settings of the site.
package com.atlassian.confluence.setup.settings;

public class Settings {
	private final String baseUrl;
	private final String backupPath;

	public Settings(String baseUrl, String backupPath) {
		this.baseUrl = baseUrl;
		this.backupPath = backupPath;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getBackupPath() {
		return backupPath;
	}
}
