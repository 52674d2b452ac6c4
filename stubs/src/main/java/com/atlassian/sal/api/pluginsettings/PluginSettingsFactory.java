// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {
    private final Map<String, PluginSettings> settings = new ConcurrentHashMap<>();

    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(key == null ? "_GLOBAL" : key, k -> new PluginSettings());
    }

    public PluginSettings createGlobalSettings() {
        return createSettingsForKey(null);
    }
}
