// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
