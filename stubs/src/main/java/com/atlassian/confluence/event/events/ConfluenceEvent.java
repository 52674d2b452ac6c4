// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.event.events;

/** An event published on the host's event bus: its source and when it happened. */
public abstract class ConfluenceEvent {
    private final Object source;
    private final long timestamp = System.currentTimeMillis();

    protected ConfluenceEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
