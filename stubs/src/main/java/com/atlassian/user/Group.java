// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.user;

public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
