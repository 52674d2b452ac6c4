// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.plugin;

/** The version and description of a plugin, as its descriptor gives them. */
public class PluginInformation {
    private final String version;
    private final String description;

    public PluginInformation(String version, String description) {
        this.version = version;
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
