// Stand-in for the Confluence host API (com.atlassian.sal.api.timezone.TimeZoneManager).
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
	TimeZone getDefaultTimeZone();
}
