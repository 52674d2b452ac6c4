// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.labels;

import java.util.Objects;

/** A label (tag) put on content. */
public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && Objects.equals(name, ((Label) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
