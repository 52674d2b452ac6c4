// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app;

public enum ContainerType {
    ConfluenceSpace
}
