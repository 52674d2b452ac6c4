// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.extras.api.confluence;

import com.atlassian.extras.api.LicenseType;

public interface ConfluenceLicense {
    String getServerId();

    int getMaximumNumberOfUsers();

    LicenseType getLicenseType();
}
