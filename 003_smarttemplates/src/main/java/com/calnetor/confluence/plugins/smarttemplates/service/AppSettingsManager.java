/*
 * Reads configuration values by key from plugin settings and falls back to the global Bandana
 * context when plugin settings hold no value. Writes go only to plugin settings.
 */
package com.calnetor.confluence.plugins.smarttemplates.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class AppSettingsManager
{
    PluginSettingsFactory pluginSettingsFactory;
    BandanaManager bandanaManager;

    public AppSettingsManager(PluginSettingsFactory pluginSettingsFactory, BandanaManager bandanaManager)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.bandanaManager = bandanaManager;
    }

    public Object getValue(String key)
    {
        // Every call creates the settings object for the same fixed key, so reads and writes share
        // one namespace.
        PluginSettings appSettings = pluginSettingsFactory.createSettingsForKey("com.calnetor.confluence.plugins.confiforms");
        if (appSettings != null) {
            Object value = appSettings.get(key);
            // A stored null counts as absent, so the Bandana value is consulted instead.
            if (value != null) {
                return value;
            }
        }

        return bandanaManager.getValue(new ConfluenceBandanaContext(), key);
    }

    /**
     * Nothing is written to Bandana. When no plugin settings object is available, the call fails
     * with IllegalStateException.
     */
    public void setValue(String key, String value) {
        com.atlassian.sal.api.pluginsettings.PluginSettings appSettings = pluginSettingsFactory.createSettingsForKey("com.calnetor.confluence.plugins.confiforms");
        if (appSettings != null) {
            appSettings.put(key, value);
        } else {
            throw new IllegalStateException("Unable to set configuration for key " + key + ", plugin settings is null and bandana storage is read-only in this Confluence version");
        } // do not write into bandana
    }
}
