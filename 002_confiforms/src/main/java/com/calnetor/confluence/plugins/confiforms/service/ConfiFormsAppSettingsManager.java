/*
 * Reads and writes plugin-wide configuration values. Reads look first in SAL plugin settings under
 * the plugin's settings key. They fall back to Bandana's global context when the settings object
 * is missing or holds no value for the key. Writes go only to plugin settings and throw
 * IllegalStateException when the factory returns no settings object.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfiFormsAppSettingsManager {
    PluginSettingsFactory pluginSettingsFactory;
    BandanaManager bandanaManager;

    @Autowired
    public ConfiFormsAppSettingsManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                        @ComponentImport BandanaManager bandanaManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.bandanaManager = bandanaManager;
    }

    public Object getValue(String key) {
        // A settings object is created on every call, so no state is held between calls.
        PluginSettings appSettings = this.pluginSettingsFactory.createSettingsForKey("com.calnetor.confluence.plugins.confiforms");
        if (appSettings != null) {
            Object value = appSettings.get(key);
            if (value != null) {
                return value;
            }
        }
        // Reached when plugin settings are unavailable or hold null for the key, so values stored
        // only in Bandana's global context are still found.
        return bandanaManager.getValue(new ConfluenceBandanaContext(), key);
    }

    public void setValue(String key, String value) {
        PluginSettings appSettings = this.pluginSettingsFactory.createSettingsForKey("com.calnetor.confluence.plugins.confiforms");
        if (appSettings != null) {
            // Only strings are written, even though getValue can return any Object from either
            // store.
            appSettings.put(key, value);
        } else {
            // Do not write via bandana, it is read-only
            throw new IllegalStateException("Unable to set configuration for key " + key + ", plugin settings is null and bandana storage is read-only in this Confluence version");
        }
    }
}
