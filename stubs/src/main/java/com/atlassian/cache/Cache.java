// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named cache in memory. */
public class Cache<K, V> {
    private final String name;
    private final Map<K, V> entries = new ConcurrentHashMap<>();

    public Cache(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public V get(K key) {
        return entries.get(key);
    }

    public void put(K key, V value) {
        entries.put(key, value);
    }

    public boolean containsKey(K key) {
        return entries.containsKey(key);
    }

    public void remove(K key) {
        entries.remove(key);
    }

    public void removeAll() {
        entries.clear();
    }

    public Collection<K> getKeys() {
        return entries.keySet();
    }
}
