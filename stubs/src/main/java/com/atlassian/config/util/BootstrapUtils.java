// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.config.util;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

public class BootstrapUtils {
    private static final AtlassianBootstrapManager MANAGER = new AtlassianBootstrapManager();

    public static AtlassianBootstrapManager getBootstrapManager() {
        return MANAGER;
    }
}
