// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.extras.api;

/** The kinds of host licence. */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED, TESTING
}
