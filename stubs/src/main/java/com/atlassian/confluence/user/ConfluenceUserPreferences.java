// Stand-in for the Confluence host API (com.atlassian.confluence.user.ConfluenceUserPreferences): a user's time zone.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;

import java.util.TimeZone;

public class ConfluenceUserPreferences {
	private final TimeZone timeZone;

	public ConfluenceUserPreferences(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
		return new DateFormatter(timeZone, formatSettingsManager, localeManager);
	}
}
