// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app;

/** A container (e.g. a space) included in a migration transfer. */
public abstract class ContainerV1 {
    public abstract ContainerType getType();
}
