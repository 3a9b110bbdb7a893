// Stand-in for the Confluence host API (com.atlassian.confluence.core.DateFormatter): formats dates with the site pattern in a time zone.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
	private final TimeZone timeZone;
	private final FormatSettingsManager formatSettingsManager;

	public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
		this.timeZone = timeZone;
		this.formatSettingsManager = formatSettingsManager;
	}

	public String formatDateTime(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(formatSettingsManager.getDateTimeFormat());
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
