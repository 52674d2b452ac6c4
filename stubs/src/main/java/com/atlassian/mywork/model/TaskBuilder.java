// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.mywork.model;

/** Builds a task. */
public class TaskBuilder {
    private String title;
    private String notes;

    public TaskBuilder title(String title) {
        this.title = title;
        return this;
    }

    public TaskBuilder notes(String notes) {
        this.notes = notes;
        return this;
    }

    public Task createTask() {
        return new Task(title, notes);
    }
}
