// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mywork.model;

/** A workbox notification: title and description. */
public class Notification {
    private final String title;
    private final String description;

    Notification(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
