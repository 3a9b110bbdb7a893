// Stand-in for the Confluence host API (com.atlassian.confluence.core.FormatSettingsManager): the date and time pattern of the site.
package com.atlassian.confluence.core;

public class FormatSettingsManager {
	private final String dateTimeFormat = "MMM dd, yyyy HH:mm";

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}
}
