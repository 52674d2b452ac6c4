// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.migration.app;

/** The kinds of data an app's migration declares it reads. */
public enum AccessScope {
    APP_DATA_OTHER, PRODUCT_DATA_OTHER, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
