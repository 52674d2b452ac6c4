// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.timezone;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/** The server's default time zone and each user's chosen one, in memory. */
public class TimeZoneManager {
    private final Map<String, TimeZone> userTimeZones = new ConcurrentHashMap<>();
    private TimeZone defaultTimeZone = TimeZone.getDefault();

    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.defaultTimeZone = timeZone;
    }

    /** The time zone of the current user, else the server's. */
    public TimeZone getUserTimeZone() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        TimeZone zone = user == null ? null : userTimeZones.get(user.getName());
        return zone != null ? zone : defaultTimeZone;
    }

    public void setUserTimeZone(String userName, TimeZone timeZone) {
        userTimeZones.put(userName, timeZone);
    }
}
