// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.extras.api.confluence;

public interface ConfluenceLicense {
    String getServerId();
}
