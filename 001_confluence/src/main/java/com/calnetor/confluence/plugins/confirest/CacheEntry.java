/*
 * Wraps a serializable value together with the time, in epoch milliseconds, at which the entry was
 * built; toString reports only that time and leaves the content out.
 */
package com.calnetor.confluence.plugins.confirest;

import java.io.Serializable;

public class CacheEntry implements Serializable {
    private long added;
    private Serializable content;

    public CacheEntry(Serializable content) {
        this.content = content;
        this.added = System.currentTimeMillis();
    }

    public long getAdded() {
        return added;
    }

    public Serializable getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "CacheEntry{" +
                "added=" + added +
                '}';
    }
}
