// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.compat.api.service.accessmode;

/** The site's access mode: read-write unless the admin turns read-only on. */
public class AccessModeCompatService {
    private volatile boolean readOnly;

    public void setReadOnlyAccessModeEnabled(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }
}
