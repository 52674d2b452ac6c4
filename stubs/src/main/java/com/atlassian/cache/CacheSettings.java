// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.cache;

public class CacheSettings {
    private final long expireAfterWriteMillis;
    private final int maxEntries;

    CacheSettings(long expireAfterWriteMillis, int maxEntries) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    /** 0 means entries never expire. */
    public long getExpireAfterWriteMillis() {
        return expireAfterWriteMillis;
    }

    /** 0 means no limit. */
    public int getMaxEntries() {
        return maxEntries;
    }
}
