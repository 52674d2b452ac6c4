// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
