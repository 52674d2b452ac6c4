// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app;

/** A space included in a migration transfer, by its key. */
public class ConfluenceSpaceContainerV1 extends ContainerV1 {
    private final String key;

    public ConfluenceSpaceContainerV1(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public ContainerType getType() {
        return ContainerType.ConfluenceSpace;
    }
}
