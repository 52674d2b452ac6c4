// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mywork.model;

/** Builds a notification. */
public class NotificationBuilder {
    private String title;
    private String description;

    public NotificationBuilder title(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder description(String description) {
        this.description = description;
        return this;
    }

    public Notification createNotification() {
        return new Notification(title, description);
    }
}
