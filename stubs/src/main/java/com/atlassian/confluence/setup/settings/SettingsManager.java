// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.util.GeneralUtil;

public class SettingsManager {
    public Settings getGlobalSettings() {
        return GeneralUtil.getGlobalSettings();
    }
}
