// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isMaintenanceExpired();

    LicenseType getLicenseType();
}
