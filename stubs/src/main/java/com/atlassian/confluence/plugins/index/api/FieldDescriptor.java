// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
    public enum Store { YES, NO }

    public enum Index { NO, ANALYZED, NOT_ANALYZED }

    private final String name;
    private final String value;
    private final Store store;
    private final Index index;

    public FieldDescriptor(String name, String value, Store store, Index index) {
        this.name = name;
        this.value = value;
        this.store = store;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
