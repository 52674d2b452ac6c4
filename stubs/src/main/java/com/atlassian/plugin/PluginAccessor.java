// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The installed plugins by key; an unknown key gives null. */
public class PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void install(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public Plugin getEnabledPlugin(String key) {
        return plugins.get(key);
    }
}
