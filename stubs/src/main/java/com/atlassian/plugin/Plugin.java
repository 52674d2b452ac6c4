// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.plugin;

import java.util.Date;

/** An installed plugin: key, name, information and the time it was installed. */
public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;
    private final Date dateInstalled = new Date();

    public Plugin(String key, String name, PluginInformation pluginInformation) {
        this.key = key;
        this.name = name;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    public Date getDateInstalled() {
        return dateInstalled;
    }
}
