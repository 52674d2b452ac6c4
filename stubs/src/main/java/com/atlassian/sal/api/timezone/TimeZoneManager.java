// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public class TimeZoneManager {
    public TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }

    public TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }
}
