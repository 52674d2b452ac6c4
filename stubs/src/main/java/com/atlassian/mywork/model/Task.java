// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mywork.model;

/** A workbox task: title and notes. */
public class Task {
    private final String title;
    private final String notes;

    Task(String title, String notes) {
        this.title = title;
        this.notes = notes;
    }

    public String getTitle() {
        return title;
    }

    public String getNotes() {
        return notes;
    }
}
