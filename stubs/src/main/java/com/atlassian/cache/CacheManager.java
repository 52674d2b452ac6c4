// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name) {
        return (Cache<K, V>) caches.computeIfAbsent(name, Cache::new);
    }

    /**
     * A cache that loads a missing value through the loader, drops values older than the
     * settings' expiry and, past the maximum size, the value written first.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<K, V>(n) {
            private final Map<K, Long> written = new ConcurrentHashMap<>();

            @Override
            public synchronized V get(K key) {
                Long at = written.get(key);
                if (at != null && settings.getExpireAfterWriteMillis() > 0 && at + settings.getExpireAfterWriteMillis() < System.currentTimeMillis()) {
                    remove(key);
                }
                if (!containsKey(key)) {
                    if (settings.getMaxEntries() > 0 && written.size() >= settings.getMaxEntries()) {
                        written.entrySet().stream().min(Map.Entry.comparingByValue()).ifPresent(oldest -> remove(oldest.getKey()));
                    }
                    put(key, loader.load(key));
                }
                return super.get(key);
            }

            @Override
            public void put(K key, V value) {
                super.put(key, value);
                written.put(key, System.currentTimeMillis());
            }

            @Override
            public void remove(K key) {
                super.remove(key);
                written.remove(key);
            }
        });
    }
}
