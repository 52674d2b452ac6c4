// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

/** The host has no licence: retrieve gives null. */
public class LicenseService {
    public ConfluenceLicense retrieve() {
        return null;
    }
}
