// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;

import java.util.UUID;

/** The host's own Confluence server licence (an app has its licence from the plugin licence manager, not here). */
public class LicenseService {
    private final String serverId = UUID.randomUUID().toString().substring(0, 18).toUpperCase();

    public ConfluenceLicense retrieve() {
        return new ConfluenceLicense() {
            public String getServerId() {
                return serverId;
            }

            public int getMaximumNumberOfUsers() {
                return -1;
            }

            public LicenseType getLicenseType() {
                return LicenseType.COMMERCIAL;
            }
        };
    }
}
