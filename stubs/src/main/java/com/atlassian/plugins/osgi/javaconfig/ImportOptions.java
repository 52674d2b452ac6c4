// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.plugins.osgi.javaconfig;

import java.time.Duration;

/** How a service is imported: whether it may be missing, and how long to wait for it. */
public class ImportOptions {
    private final boolean optional;
    private final Duration timeout;

    private ImportOptions(boolean optional, Duration timeout) {
        this.optional = optional;
        this.timeout = timeout;
    }

    public static ImportOptions defaultOptions() {
        return new ImportOptions(false, Duration.ZERO);
    }

    public ImportOptions optional() {
        return new ImportOptions(true, timeout);
    }

    public ImportOptions withTimeout(Duration timeout) {
        return new ImportOptions(optional, timeout);
    }

    public boolean isOptional() {
        return optional;
    }

    public Duration getTimeout() {
        return timeout;
    }
}
